package accessibility

import ge.devtool.app.devicehierarchy.UiBounds

import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Splits element text into per-line text elements, plus an icon element when
 * the text contains icons. Each line's bounding box is estimated by measuring
 * the text with AWT font metrics.
 *
 * Lines are stacked upward from the bottom of the parent bounds, anchored to
 * the last line's descent, and each line is separated by its neighbours'
 * ascent and descent plus a gap. The left inset is 4% of the parent width, at
 * most 16.
 */
internal object TextLayoutBuilder {

    /**
     * Indices point into elements, and layoutNode may replace those entries with relabelled
     * copies. The returned list holds only the new injected elements, in index order.
     */
    fun layoutElements(elements: MutableList<UiElement>, indices: List<Int>): List<UiElement> {
        val result = mutableListOf<UiElement>()
        indices.forEach { layoutNode(elements, it, result) }
        return result
    }

    private data class TextMetrics(
        val inkW: Int,
        val inkH: Int,
        val inkAboveBaseline: Int,
        val ascent: Int,
        val descent: Int,
    )

    /**
     * Font size is 1/14 of the parent width, kept within 18..64. Line height,
     * gap and padding are derived from the font size.
     */
    private class LineMetrics(parentWidth: Int) {
        /**
         * Examples: width 420 gives 30, width 100 gives 7 raised to 18, width 1400 gives 100
         * capped at 64.
         */
        val fontSize: Int = (parentWidth / 14.0).toInt().coerceIn(18, 64)
        /**
         * With fontSize 30: lineHeight 31, gap 5, padding 1.
         */
        val lineHeight: Int = (fontSize * 1.05).toInt()
        val gap: Int = (fontSize * 0.18).toInt().coerceAtLeast(2)

        // Padding between each text box and its glyph ink.
        val padding: Int = (fontSize * 0.06).toInt().coerceAtLeast(1)
    }

    private fun layoutNode(elements: MutableList<UiElement>, index: Int, out: MutableList<UiElement>) {
        val el = elements[index]
        // Placeholder wins unless it is blank; then the label is split.
        val rawText = el.placeholder.ifBlank { el.label }
        val blocks = TextSplitter.split(rawText)
        if (blocks.isEmpty()) return

        val textBlocks = blocks.filter { !it.isIcon }
        val iconBlocks = blocks.filter { it.isIcon }
        // Lines are compared case-insensitively, so text whose lines differ only in case counts as
        // one distinct line and takes the single-line path.
        val distinctTexts = textBlocks.map { it.text.lowercase() }.toSet()

        // At most one distinct text line: short text without icons in a small,
        // tall box is laid out as a compact label; otherwise only the label is
        // updated.
        if (distinctTexts.size <= 1) {
            val singleText = textBlocks.firstOrNull()?.text
            when {
                singleText != null && iconBlocks.isEmpty() &&
                    isShortLabelBox(singleText, el.bounds) -> {
                    out.addAll(buildShortLabel(el, singleText))
                    if (singleText != el.label) {
                        elements[index] = el.copy(
                            label = singleText, placeholder = rawText
                        )
                    }
                }
                // A blank single text never replaces the label.
                singleText != null && singleText.isNotBlank() && singleText != el.label -> {
                    // Keep the element and only take the extracted text as
                    // its label.
                    elements[index] = el.copy(
                        label = singleText, placeholder = rawText
                    )
                }
            }
            // With one distinct text, nothing is laid out per line, even when icons are present.
            // Text made only of icons adds nothing and leaves the element unchanged.
            return
        }

        out.addAll(layoutLines(el, textBlocks, iconBlocks))
        // Label is the first text line, not the combined text.
        val firstText = textBlocks.firstOrNull()?.text ?: return
        if (firstText != el.label) {
            elements[index] = el.copy(
                label = firstText, placeholder = rawText
            )
        }
    }

    /**
     * True for text of at most 16 characters in a box between 50 and 360 in
     * both dimensions that is at least 95% as tall as it is wide.
     */
    private fun isShortLabelBox(text: String, bounds: UiBounds): Boolean {
        if (text.length > 16) return false
        if (bounds.width !in 50..360) return false
        if (bounds.height !in 50..360) return false
        if (bounds.height < bounds.width * 0.95) return false
        return true
    }

    private fun buildShortLabel(el: UiElement, text: String): List<UiElement> {
        val b = el.bounds
        // Example: height 200 gives 26; height 100 gives 13, raised to 16.
        val fontSize = (b.height * 0.13).toInt().coerceIn(16, 36)
        val tm = measureText(text, fontSize, bold = false)
        val pad = 2
        val labelTopGap = (b.height * 0.08).toInt().coerceAtLeast(4)
        // The baseline is raised by the descent and a top gap so that descenders stay inside the
        // box.
        val targetBaseline = b.bottom - tm.descent - labelTopGap
        val inkTopY = targetBaseline - tm.inkAboveBaseline
        // The top is clamped one below the parent's top edge.
        val boxTop = max(inkTopY - pad, b.top + 1)
        val boxBottom = min(inkTopY + tm.inkH + pad, b.bottom)
        val boxWidth = tm.inkW + pad * 2
        val centerX = (b.left + b.right) / 2
        // Centred on the parent, then clamped to its left and right edges; wider text is cut off
        // on the right.
        val boxLeft = max(centerX - boxWidth / 2, b.left)
        val boxRight = min(boxLeft + boxWidth, b.right)

        val textElement = createElement(
            el,
            role = "AXStaticText",
            label = text,
            placeholder = "",
            bounds = UiBounds(boxLeft, boxTop, boxRight, boxBottom),
        )

        // Icon placeholder above the text.
        val gapH = max(boxTop - b.top, 0)
        // Example: gapH 100 in a box 120 wide gives min(70, 84) = 70.
        val iconSize = max(min((gapH * 0.7).toInt(), ((b.right - b.left) * 0.7).toInt()), 8)
        val iconTop = b.top + max((gapH - iconSize) / 2, 2)
        val iconLeft = max(centerX - iconSize / 2, b.left)
        // Since iconSize is at least 8, a small gap above the text gives only the text element.
        if (iconSize > 12) {

            val iconBounds = UiBounds(
                iconLeft, iconTop,
                min(iconLeft + iconSize, b.right), min(iconTop + iconSize, boxTop - 1),
            )
            val iconElement = createElement(
                el,
                role = "AXImage",
                label = "",
                placeholder = text,
                bounds = iconBounds,
            )

            return mutableListOf(textElement, iconElement)
        }
        return mutableListOf(textElement)
    }

    private fun layoutLines(element: UiElement, textBlocks: List<TextBlock>, icons: List<TextBlock>): List<UiElement> {
        val b = element.bounds
        // Example: width 300 gives 12; width 1000 gives 40, capped at 16.
        val leftInset = (b.width * 0.04).toInt().coerceAtMost(16)
        val m = LineMetrics(b.width)

        // The last line is measured bold at lineHeight; all other lines use
        // fontSize.
        val metrics = textBlocks.mapIndexed { i, block ->
            val isLast = i == textBlocks.lastIndex
            // The last line is measured bold at lineHeight, which is larger than fontSize, so its
            // ascent and descent are larger than the other lines'.
            block to measureText(block.text, if (isLast) m.lineHeight else m.fontSize, bold = isLast)
        }
        val baselines = computeBaselines(metrics.map { it.second }, b, m, hasIcons = icons.isNotEmpty())
        val result = mutableListOf<UiElement>()

        if (icons.isNotEmpty()) {
            val firstTextTop = if (metrics.isNotEmpty()) baselines[0] - metrics[0].second.inkAboveBaseline else b.top + 1
            val iconBounds = UiBounds(
                left = min(b.left + leftInset, b.right - 1),
                top = b.top,
                right = max(b.right - leftInset, b.left + 1),
                bottom = max(firstTextTop - m.gap, b.top + 1),
            )
            result.add(
                createElement(element, role = "AXImage", label = "", placeholder = icons.first().text, bounds = iconBounds)
            )
        }

        metrics.forEachIndexed { i, (block, tm) ->
            val inkTopY = baselines[i] - tm.inkAboveBaseline
            val boxLeft = b.left + leftInset
            val boxTop = max(inkTopY - m.padding, b.top + 1)
            val boxRight = (boxLeft + tm.inkW + m.padding * 2).coerceIn(boxLeft + 1, b.right - leftInset)
            val boxBottom = min(inkTopY + tm.inkH + m.padding, b.bottom)

            result.add(
                createElement(
                    element,
                    role = "AXStaticText",
                    label = block.text,
                    placeholder = "",
                    bounds = UiBounds(boxLeft, boxTop, boxRight, boxBottom),
                )
            )
        }
        return result
    }

    /**
     * One baseline per line in top-to-bottom order, packing the stack upward
     * from the parent's bottom. With icons, the last baseline sits the last
     * line's descent plus 0.55 of the font size (at least 8) above the bottom;
     * without icons, leftover vertical space is split evenly above and below.
     */
    private fun computeBaselines(metrics: List<TextMetrics>, b: UiBounds, m: LineMetrics, hasIcons: Boolean): IntArray {
        val baselines = IntArray(metrics.size)
        if (metrics.isEmpty()) return baselines

        val lastM = metrics.last()
        val lastBaseline = when {
            // Example with icons: fontSize 30, descent 7 gives 7 + 16 = 23, so the baseline is 23
            // above the bottom. The floor of top + ascent keeps the last line's ascent inside the
            // parent.
            hasIcons -> max(b.bottom - max(lastM.descent + (m.fontSize * 0.55).toInt(), 8), b.top + lastM.ascent)
            else -> {
                val totalH = totalTextHeight(metrics, b.height, m.gap)
                max(b.bottom - totalH, b.top + lastM.ascent)
            }
        }
        baselines[metrics.lastIndex] = lastBaseline
        for (i in metrics.lastIndex - 1 downTo 0) {
            // Each baseline sits above the next one by the next line's ascent, the gap and this
            // line's descent. With ascents of 28, gap 5 and descent 7, consecutive baselines are
            // 40 apart.
            baselines[i] = baselines[i + 1] - metrics[i + 1].ascent - m.gap - metrics[i].descent
        }
        return baselines
    }

    /**
     * Worked example: parent height 200, sumLines 120 (each line's ink above baseline, plus
     * descent for the last and gap for the others): extra = 40, result = 200 - 40 - 120 +
     * lastDescent. With descent 8 that gives 48, so the last baseline sits 48 above the bottom.
     */
    private fun totalTextHeight(metrics: List<TextMetrics>, parentHeight: Int, gap: Int): Int {
        val sumLines = metrics.mapIndexed { i, tm ->
            tm.inkAboveBaseline + if (i == metrics.lastIndex) tm.descent else 0 + if (i < metrics.lastIndex) gap else 0
        }.sum()
        val extra = max(parentHeight - sumLines, 0) / 2
        return (parentHeight - extra - sumLines) + metrics.last().descent
    }

    /**
     * Only focused, ownerPid, textColor and hint come from the source. Every injected element is
     * flagged isInjectedElement and has the other flags off.
     */
    private fun createElement(source: UiElement, role: String, label: String, placeholder: String, bounds: UiBounds): UiElement =
        UiElement(
            label = label, role = "", text = role, id = "", placeholder = placeholder,
            enabled = false, clickable = false, focused = source.focused, scrollable = false,
            checked = false, selected = false, password = false, bounds = bounds,
            resourceId = "", visible = false, isTextInput = false, visibilityEstimated = false,
            ownerPid = source.ownerPid, textColor = source.textColor,
            hint = source.hint, isInjectedElement = true,
        )

    private fun measureText(text: String, fontSize: Int, bold: Boolean): TextMetrics {
        // Empty text or a non-positive size gives all-zero metrics without creating a font.
        if (text.isEmpty() || fontSize <= 0) return TextMetrics(0, 0, 0, 0, 0)
        val font = Font(Font.SANS_SERIF, if (bold) Font.BOLD else Font.PLAIN, fontSize)
        // Visual bounds are ink bounds relative to the baseline, so y is negative for ink above
        // it.
        val bounds = font.createGlyphVector(measureGraphics.fontRenderContext, text).visualBounds
        // Ascent and descent come from font metrics, not from the ink, so they are the same for
        // any text in this font.
        val fm = measureGraphics.getFontMetrics(font)
        return TextMetrics(
            inkW = ceil(bounds.width).toInt(),
            inkH = ceil(bounds.height).toInt(),
            inkAboveBaseline = (-bounds.y).toInt().coerceAtLeast(0),
            ascent = fm.ascent,
            descent = fm.descent,
        )
    }

    // A tiny offscreen Graphics instance used only for font metrics and glyph
    // measurement; it is never rendered to.
    private val measureGraphics: Graphics2D = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().apply {
        // Measurements depend on these hints; fractional metrics give widths without per-glyph
        // rounding.
        setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
    }
}
