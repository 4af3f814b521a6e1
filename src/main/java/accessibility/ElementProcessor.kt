/*
 * Tightens the bounds of text elements toward the measured size of their labels, then tags
 * elements that fall inside detected list or grid items. annotateDetectedLists runs fitTextBounds
 * first and passes its output to LayoutGrouper.detectGroups, so grouping and matching both see the
 * fitted bounds. Labels are measured with an AWT font on one lazily created Graphics2D shared by
 * all calls.
 */
package accessibility

import ge.devtool.app.devicehierarchy.UiBounds

import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage

import kotlin.math.ceil
import kotlin.math.roundToInt

object ElementProcessor {
    /**
     * Each element takes the category and index of an item with identical bounds, otherwise of the
     * smallest item enclosing it; an element matching no item is returned unchanged.
     */
    fun annotateDetectedLists(elements: List<UiElement>): List<UiElement> {
        val fittedText = fitTextBounds(elements)
        val detected = LayoutGrouper.detectGroups(fittedText)
        if (detected.isEmpty()) {
            return fittedText
        }

        val prepared = detected.flatMap { list ->
            val category = if (list.type == LayoutMode.GRID) "gridItem" else "listItem"
            // Area is multiplied as Long so large widths and heights cannot overflow Int.
            list.items.map { item ->
                Triple(item, category, item.bounds.width.toLong() * item.bounds.height.toLong())
            }
        }.sortedWith(AreaComparator())

        return fittedText.map { element ->
            val match = prepared.firstOrNull { it.first.bounds == element.bounds }
                ?: prepared.firstOrNull { contains(it.first.bounds, element.bounds) }
            if (match == null) element else element.copy(
                detectedListCategory = match.second,
                rank = match.first.index
            )
        }
    }

    /**
     * Edges are inclusive, so equal bounds also count as contained.
     */
    private fun contains(parent: UiBounds, child: UiBounds): Boolean {
        return parent.left <= child.left &&
            parent.right >= child.right &&
            parent.top <= child.top &&
            parent.bottom >= child.bottom
    }

    private fun fitTextBounds(elements: List<UiElement>): List<UiElement> {
        // Only text elements with a non-blank label that are not leaves and lack an AX or
        // XCUIElementType prefix are refitted.
        return elements.map { element ->
            if (element.label.isBlank() ||
                !isTextElement(element) ||
                element.isLeaf ||
                hasAxPrefix(element)
            ) {
                element
            } else {
                val fittedBounds = fitBoundsToText(element.label, element.bounds)
                if (fittedBounds == element.bounds) element else element.copy(bounds = fittedBounds)
            }
        }
    }

    private fun hasAxPrefix(element: UiElement): Boolean {
        // element.text is read as the class name here and in isTextElement.
        val className = element.text
        return className.startsWith("AX") || className.startsWith("XCUIElementType")
    }

    private fun isTextElement(element: UiElement): Boolean {
        val className = element.text
        if (className in TEXT_VIEW_CLASSES) {
            return true
        }
        // An XCUIElementType name counts only when its remainder is exactly one of
        // XCUI_TYPE_SUFFIXES.
        return className.endsWith("TextView") || className.endsWith("EditText") ||
            (className.startsWith("XCUIElementType") &&
                className.removePrefix("XCUIElementType") in XCUI_TYPE_SUFFIXES)
    }

    private fun fitBoundsToText(text: String, originalBounds: UiBounds): UiBounds {
        val maxWidth = originalBounds.width
        val maxHeight = originalBounds.height
        // Requiring a height of at least 6 keeps coerceIn below from getting a lower bound above
        // its upper bound, which would throw.
        if (maxWidth <= 0 || maxHeight < 6) {
            return originalBounds
        }

        // Example: bounds (0,0,200,48) give size 40; if the glyphs measure 120 by 29, right
        // becomes 120 and the box is centred at top 9, bottom 38.
        val fontSize = (maxHeight.toDouble() / 1.2).roundToInt().coerceIn(6, maxHeight)
        val font = Font(Font.SANS_SERIF, Font.PLAIN, fontSize)
        val vector = font.createGlyphVector(graphics.fontRenderContext, text)
        val visualBounds = vector.visualBounds
        val textWidth = ceil(visualBounds.width).toInt()
        val textHeight = ceil(visualBounds.height).toInt()
        if (textWidth <= 0 || textHeight <= 0) {
            return originalBounds
        }

        // The left edge is always kept; the right edge moves in only when the text is more than 4
        // pixels narrower than the box.
        val right = if (textWidth < maxWidth - 4) {
            (originalBounds.left + textWidth).coerceAtMost(originalBounds.right)
        } else {
            originalBounds.right
        }
        // Text within 4 pixels of the box height is treated as filling it, and the vertical bounds
        // stay as they were.
        val isSingleLine = textHeight < maxHeight - 4
        val (top, bottom) = if (isSingleLine) {
            val center = (maxHeight - textHeight) / 2
            val fittedTop = originalBounds.top + center
            fittedTop to (fittedTop + textHeight).coerceAtMost(originalBounds.bottom)
        } else {
            originalBounds.top to originalBounds.bottom
        }
        return UiBounds(originalBounds.left, top, right, bottom)
    }

    private val TEXT_VIEW_CLASSES: Set<String> = setOf(
        "android.widget.TextView",
        "AXStaticText",
        "AXTextField",
        "AXSecureTextField",
        "AXTextView"
    )

    private val XCUI_TYPE_SUFFIXES: List<String> = listOf("48", "49", "50", "52")

    /**
     * Only its FontRenderContext is used, so glyphs can be measured without a screen.
     */
    private val graphics: Graphics2D by lazy {
        BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
    }

    private class AreaComparator : Comparator<Triple<DetectedListItem, String, Long>> {
        override fun compare(
            a: Triple<DetectedListItem, String, Long>,
            b: Triple<DetectedListItem, String, Long>
        ): Int {
            return compareValues(a.third, b.third)
        }
    }
}
