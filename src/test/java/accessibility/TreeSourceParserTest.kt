/*
 * Checks TreeSourceParser on a uiautomator XML dump and on a versioned XCUI JSON tree. It then
 * checks ElementScaler mapping parsed trees onto screenshot sizes, including a rotated one. The
 * sample files are read from the /samples test resources.
 */
package accessibility

import ge.devtool.app.devicehierarchy.UiBounds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TreeSourceParserTest {
    private fun sample(name: String) = javaClass.getResource("/samples/$name")!!.readText()

    @Test
    fun parsesUiautomatorDumpInDocumentOrder() {
        val tree = TreeSourceParser.parseTree(sample("android-hierarchy.xml"))

        assertEquals(9, tree.elements.size)
        // Indices follow document order, one per node tag.
        assertEquals((0..8).toList(), tree.elements.map { it.index })
        val search = tree[1]
        assertEquals("android.widget.EditText", search.text)
        // The resource-id fills both role and resourceId.
        assertEquals("com.example.shop:id/search_input", search.role)
        assertEquals("com.example.shop:id/search_input", search.resourceId)
        assertEquals("Search products", search.hint)
        assertEquals(UiBounds(40, 60, 1040, 180), search.bounds)
        assertTrue(search.isTextInput && search.clickable && search.focusable && search.isLeaf)
        val list = tree[2]
        // content-desc lands in placeholder.
        assertEquals("Products", list.placeholder)
        assertTrue(list.scrollable && !list.isLeaf && !list.isTextInput)
        assertEquals("Red shoes & laces", tree[4].label)
        // Only nodes with no child node tag are leaves.
        assertEquals(listOf(false, true, false, false, true, false, true, false, true), tree.elements.map { it.isLeaf })
    }

    @Test
    fun textInputComesFromClassOrResourceIdOrHintWords() {
        val xml = """<hierarchy>
            <node class="android.widget.AutoCompleteTextView" bounds="[0,0][10,10]"/>
            <node class="android.view.View" resource-id="app:id/Email_box" bounds="[0,0][10,10]"/>
            <node class="android.view.View" hint="Your PIN" bounds="[0,0][10,10]"/>
            <node class="android.widget.TextView" resource-id="app:id/title" bounds="[0,0][10,10]"/>
            </hierarchy>"""
        // The first three count as text input by class, by id and by hint; the TextView with id
        // title matches none.
        assertEquals(listOf(true, true, true, false), TreeSourceParser.parseTree(xml).elements.map { it.isTextInput })
    }

    @Test
    fun malformedTagEndsTheScanWithTheNodesReadSoFar() {
        // The unquoted text=b makes attribute parsing fail, so only node "a" survives even though
        // "c" is well formed.
        val xml = """<hierarchy><node text="a" bounds="[0,0][1,1]"/><node text=b/><node text="c"/></hierarchy>"""
        assertEquals(listOf("a"), TreeSourceParser.parseTree(xml).elements.map { it.label })
    }

    @Test
    fun parsesVersionedXcuiTreeThroughTheElementFactory() {
        val tree = TreeSourceParser.parseTree(sample("xcui-tree.json"))

        assertEquals(8, tree.elements.size)
        assertEquals(listOf(2, 4), tree.elements.take(2).map { it.elementType })
        val search = tree[3]
        assertEquals("AXTextField", search.text)
        assertEquals("Search", search.label)
        assertEquals("search", search.resourceId)
        // index is the element's position in the JSON list.
        assertEquals(3, search.index)
        assertTrue(search.isTextInput && search.focused)
        assertEquals(UiBounds(0, 170, 390, 222), tree[4].bounds)
        // A frame given as a string fails to decode, which yields an empty tree.
        assertTrue(TreeSourceParser.parseTree("""{"v":1,"elements":[{"frame":"x"}]}""").isEmpty)
    }

    @Test
    fun scalesTreeOntoImageAndDropsApplicationAndWindow() {
        val tree = TreeSourceParser.parseTree(sample("xcui-tree.json"))
        val scaled = ElementScaler.scaleElements(tree, 780, 1688)

        assertEquals(6, scaled.size)
        // The elements of type 2 and 4, the first two in the tree, are absent after scaling,
        // leaving six of eight.
        assertFalse(scaled.any { it.elementType == 2 || it.elementType == 4 })
        assertTrue(scaled.all { it.layer == -1 })
        // Larger area first: the three cells, then the search field.
        assertEquals(listOf("Wi-Fi", "Bluetooth", "Battery", "Search"), scaled.take(4).map { it.label })
        // tree[4] at 0,170,390,222 doubles to 0,340,780,444, so the tree is scaled by 2 onto
        // 780x1688.
        assertEquals(UiBounds(0, 340, 780, 444), scaled[0].bounds)
    }

    @Test
    fun rotatedImageSwapsTheReferenceAxes() {
        val tree = TreeSourceParser.parseTree(sample("android-hierarchy.xml"))
        // A 1080x1920 portrait reference onto a 960x540 landscape image: both scales are 0.5.
        val scaled = ElementScaler.scaleElements(tree, 960, 540)

        // The search field at 40,60,1040,180 halves to 20,30,520,90, as with an unrotated 0.5
        // scale.
        assertEquals(UiBounds(20, 30, 520, 90), scaled.single { it.isTextInput }.bounds)
        // An empty tree scales to an empty list.
        assertEquals(emptyList<UiElement>(), ElementScaler.scaleElements(UiElementTree(emptyList()), 960, 540))
    }
}
