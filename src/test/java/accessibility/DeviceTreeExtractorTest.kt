package accessibility

import ge.devtool.app.devicehierarchy.UiBounds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

class DeviceTreeExtractorTest {
    // Content group 0,28 800x572 is drawn onto a 400x286 image: scale 0.5. The note's text is a
    // leaf listed before a larger container, so sorting moves it past that container.
    private val snapshot = """
        {"x":0,"y":0,"width":800,"height":600,"nodes":[
         {"index":-1,"role":"AXWindow","x":0,"y":0,"width":800,"height":600},
         {"index":0,"role":"AXGroup","x":0,"y":28,"width":800,"height":572},
         {"index":1,"role":"AXStaticText","value":"\uE001\nFirst line\nSecond line","x":400,"y":128,"width":300,"height":200},
         {"index":1,"role":"AXGroup","x":0,"y":128,"width":380,"height":400},
         {"index":3,"role":"AXButton","label":"Send","identifier":"send","x":20,"y":148,"width":100,"height":40,"enabled":true},
         {"index":0,"role":"AXToolbar","x":0,"y":0,"width":800,"height":28}
        ]}
    """.trimIndent()

    @Test
    fun extractElementsScalesSortsAndLaysOutLeafText() {
        // Runs one macOS snapshot through DeviceTreeExtractor's two entry points. extractElements
        // scales, sorts and lays out leaf text as extra injected elements; extractVisibleElements
        // only scales, in node order. Later cases pin which payloads give no elements and how
        // parent cycles get layers.
        val elements = DeviceTreeExtractor.extractElements(snapshot, 400, 286)

        val kept = elements.filterNot { it.isInjectedElement }
        // Within layer 2, the inner group's 380x400 area beats the note's 300x200, so the group
        // comes first.
        assertEquals(listOf("AXGroup", "AXGroup", "AXStaticText", "AXButton"), kept.map { it.text })
        // Layers are parent-chain depths: outer group 1, note and inner group 2, button 3. The
        // window and toolbar are not kept.
        assertEquals(listOf(1, 2, 2, 3), kept.map { it.layer })
        val button = kept.last()
        assertEquals(UiBounds(10, 60, 60, 80), button.bounds)
        assertEquals("send", button.resourceId)
        assertTrue(button.enabled)
        // The leaf's lines and icon are appended; the note is relabelled with its first line.
        val injected = elements.filter { it.isInjectedElement }
        assertEquals(listOf("AXImage", "AXStaticText", "AXStaticText"), injected.map { it.text })
        assertEquals(listOf("", "First line", "Second line"), injected.map { it.label })
        assertEquals("\uE001", injected[0].placeholder)
        assertEquals("First line", kept[2].label)
        // The note starts at x 400, which scales to 200, so every injected piece stays within the
        // note's scaled box.
        assertTrue(injected.all { it.bounds.left >= 200 && it.bounds.bottom <= kept[2].bounds.bottom })
        assertTrue(injected[1].bounds.bottom <= injected[2].bounds.top)
    }

    @Test
    fun extractVisibleElementsKeepsNodeOrderWithoutLayout() {
        val elements = DeviceTreeExtractor.extractVisibleElements(snapshot, 400, 286)

        // The same nodes are dropped, but without sorting the note keeps its place before the
        // inner group and keeps its raw multi-line value.
        assertEquals(listOf("AXGroup", "AXStaticText", "AXGroup", "AXButton"), elements.map { it.text })
        assertEquals("\uE001\nFirst line\nSecond line", elements[1].label)
        assertFalse(elements.any { it.isInjectedElement })
    }

    @Test
    fun deniedEmptyAndErrorPayloadsGiveNoElements() {
        val denied = """{"error":"accessibility_denied"}"""
        assertTrue(DeviceTreeExtractor.isAccessibilityDenied(denied))
        assertFalse(DeviceTreeExtractor.isAccessibilityDenied(snapshot))
        // Covers empty text, an empty object, an error payload, a zero width and text that is not
        // JSON.
        for (payload in listOf("", "{}", denied, """{"width":0,"height":600}""", "not json")) {
            assertEquals(emptyList<UiElement>(), DeviceTreeExtractor.extractElements(payload, 400, 286))
        }
    }

    @Test
    fun withoutLargeGroupTheSnapshotBelowItsTitleBarIsTheContentArea() {
        val payload = """{"width":400,"height":228,"nodes":[
            {"index":-1,"role":"AXButton","label":"A","x":0,"y":28,"width":100,"height":50}]}"""
        val button = DeviceTreeExtractor.extractVisibleElements(payload, 800, 400).single()
        // The 400x228 snapshot minus its 28-pixel title bar leaves 400x200. That is scaled by 2
        // onto 800x400, so y 28 maps to 0.
        assertEquals(UiBounds(0, 0, 200, 100), button.bounds)

        val tooShort = """{"width":400,"height":28,"nodes":[{"role":"AXButton","width":10,"height":10}]}"""
        // A height of 28 leaves no content below the title bar.
        assertEquals(emptyList<UiElement>(), DeviceTreeExtractor.extractVisibleElements(tooShort, 800, 400))
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun parentCyclesStillGiveEveryNodeALayer() {
        val payload = """{"width":400,"height":428,"nodes":[
            {"index":1,"role":"AXButton","x":0,"y":28,"width":100,"height":50},
            {"index":0,"role":"AXButton","x":0,"y":88,"width":100,"height":50},
            {"index":1,"role":"AXButton","x":0,"y":148,"width":100,"height":50}]}"""
        val layers = DeviceTreeExtractor.extractVisibleElements(payload, 400, 400).map { it.layer }
        // Parents 1,0,1 loop between the first two nodes; the timeout guards against the walk
        // never ending.
        assertEquals(listOf(1, 0, 1), layers)
    }
}
