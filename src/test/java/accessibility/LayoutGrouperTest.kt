/*
 * Checks ElementProcessor.annotateDetectedLists, which ranks list items and fits text views, and
 * LayoutGrouper.detectGroups, which turns candidates into GRID or CAROUSEL groups. The element
 * builder makes enabled leaf elements from bounds and a few flags, so each test states only what
 * it relies on.
 */
package accessibility

import ge.devtool.app.devicehierarchy.UiBounds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LayoutGrouperTest {
    private fun element(
        left: Int, top: Int, right: Int, bottom: Int,
        text: String = "android.view.View", label: String = "",
        clickable: Boolean = false, focusable: Boolean = false, rank: Int = -1, isLeaf: Boolean = true,
    ) = UiElement(
        label = label, role = "", text = text, id = "", placeholder = "", enabled = true,
        clickable = clickable, focused = false, scrollable = false, checked = false, selected = false,
        password = false, bounds = UiBounds(left, top, right, bottom), resourceId = "", isTextInput = false,
        isLeaf = isLeaf, focusable = focusable, rank = rank,
    )

    @Test
    fun annotatesListItemsAndTheElementsInsideThem() {
        val tree = TreeSourceParser.parseTree(javaClass.getResource("/samples/android-hierarchy.xml")!!.readText())
        val annotated = ElementProcessor.annotateDetectedLists(ElementScaler.scaleElements(tree, 540, 960))

        val rows = annotated.filter { it.text == "android.widget.LinearLayout" }
        // The three LinearLayout rows get ranks 0, 1, 2, and a title inside row 1 shares its
        // category and rank. The text input gets no category.
        assertEquals(listOf(0, 1, 2), rows.map { it.rank })
        assertTrue(rows.all { it.detectedListCategory == "listItem" })
        val title = annotated.single { it.label == "Blue hat" }
        assertEquals("listItem" to 1, title.detectedListCategory to title.rank)
        assertNull(annotated.single { it.isTextInput }.detectedListCategory)
    }

    @Test
    fun textViewsThatAreNotLeavesAreFittedToTheirText() {
        val wide = element(0, 0, 1000, 48, text = "android.widget.TextView", label = "Hi", isLeaf = false)
        val fitted = ElementProcessor.annotateDetectedLists(listOf(wide)).single().bounds
        assertEquals(0, fitted.left)
        // A non-leaf TextView keeps its left edge but shrinks from 1000 wide to fit its short
        // label, and also shrinks vertically. A leaf one comes back unchanged.
        assertTrue(fitted.right in 10..100 && fitted.top > 0 && fitted.bottom < 48)
        val leaf = wide.copy(isLeaf = true)
        assertEquals(leaf, ElementProcessor.annotateDetectedLists(listOf(leaf)).single())
    }

    @Test
    fun rankedElementsFormOneGridPerClusterWithTheLargestPerRank() {
        // Two rank-0 elements compete, and the 200x200 one wins over the 40x40 one.
        val items = listOf(
            element(0, 0, 200, 200, rank = 0), element(10, 10, 50, 50, rank = 0),
            element(300, 0, 500, 200, rank = 1),
            element(0, 300, 200, 500, rank = 2), element(300, 300, 500, 500, rank = 3),
            // 300 below the last item's bottom or less stays in the cluster; this is further.
            element(0, 900, 200, 1100, rank = 4), element(300, 900, 500, 1100, rank = 5),
        )
        // Rank 3 ends at bottom 500 and rank 4 starts at 900, a gap of 400, so ranks 4 and 5 form
        // a second group.
        val groups = LayoutGrouper.detectGroups(items)

        assertEquals(2, groups.size)
        assertEquals(LayoutMode.GRID, groups[0].type)
        assertEquals(2, groups[0].columns)
        // Four items in two rows and two columns, numbered row by row.
        assertEquals(listOf(0 to 0, 0 to 1, 1 to 0, 1 to 1), groups[0].items.map { it.row to it.column })
        assertEquals(UiBounds(0, 0, 200, 200), groups[0].items[0].bounds)
        assertEquals(listOf(UiBounds(0, 900, 200, 1100), UiBounds(300, 900, 500, 1100)), groups[1].items.map { it.bounds })
    }

    @Test
    fun focusableAnchorDrillsThroughAWrapperToACarousel() {
        // The focusable anchor and its clickable wrapper both span the cards; the result holds
        // only the three cards.
        val anchor = element(0, 0, 1000, 400, focusable = true)
        val wrapper = element(0, 0, 1000, 390, clickable = true)
        // Widths too far apart for the similar-width rows, near enough for an anchor's group.
        val cards = listOf(300, 330, 300).mapIndexed { i, width ->
            element(20 + i * 330, 50, 20 + i * 330 + width, 350, clickable = true, label = "Card $i")
        }
        val groups = LayoutGrouper.detectGroups(listOf(anchor, wrapper) + cards)

        val carousel = groups.single()
        assertEquals(LayoutMode.CAROUSEL, carousel.type)
        assertEquals(3, carousel.columns)
        // Group items expose each card's label as their text.
        assertEquals(listOf("Card 0", "Card 1", "Card 2"), carousel.items.map { it.text })
    }

    @Test
    fun similarWidthElementsArePlacedOnRowsAndColumns() {
        val icons = listOf(
            element(0, 0, 100, 100, clickable = true), element(200, 0, 300, 100, clickable = true),
            element(0, 200, 100, 300, clickable = true), element(200, 200, 300, 300, clickable = true),
            element(0, 400, 900, 500, clickable = true),
        )
        // The 900-wide element is far from the 100-wide icons in width, so only the four icons
        // form the grid.
        val grid = LayoutGrouper.detectGroups(icons).single()
        assertEquals(LayoutMode.GRID, grid.type)
        assertEquals(listOf(0 to 0, 0 to 1, 1 to 0, 1 to 1), grid.items.map { it.row to it.column })

        // AX class names make labelled elements candidates even when not clickable.
        val axRow = (0..2).map { element(it * 150, 0, it * 150 + 100, 60, text = "AXButton", label = "B$it") }
        assertEquals(LayoutMode.CAROUSEL, LayoutGrouper.detectGroups(axRow).single().type)
        // Renamed to a plain View, the same unclickable row yields no group at all.
        assertEquals(emptyList<DetectedList>(), LayoutGrouper.detectGroups(axRow.map { it.copy(text = "View") }))
    }
}
