/*
 * Breaks text into TextBlock runs line by line, walking code points and starting a new block
 * whenever a character's Private Use Area status changes.
 */
package accessibility

/** One line's run of text, or a run of icon glyphs. */
data class TextBlock(val text: String, val isIcon: Boolean)

object TextSplitter {
    /**
     * Splits text at line breaks into trimmed blocks, blank ones dropped. Within a line, a run of
     * Private Use Area characters (icon font glyphs) forms an icon block.
     */
    fun split(text: String): List<TextBlock> {
        val blocks = mutableListOf<TextBlock>()
        for (line in text.lines()) {
            val run = StringBuilder()
            var runIsIcon = false
            var offset = 0
            while (offset < line.length) {
                // Reads code points, not chars, so a supplementary-plane glyph stored as a
                // surrogate pair counts as one character.
                val codePoint = line.codePointAt(offset)
                val isIcon = Character.getType(codePoint) == Character.PRIVATE_USE.toInt()
                if (isIcon != runIsIcon) {
                    // Each line starts with runIsIcon false, so a leading icon first flushes an
                    // empty run, which addBlock drops.
                    addBlock(blocks, run, runIsIcon)
                    runIsIcon = isIcon
                }
                run.appendCodePoint(codePoint)
                offset += Character.charCount(codePoint)
            }
            addBlock(blocks, run, runIsIcon)
        }
        return blocks
    }

    private fun addBlock(blocks: MutableList<TextBlock>, run: StringBuilder, isIcon: Boolean) {
        val text = run.trim().toString()
        if (text.isNotEmpty()) blocks += TextBlock(text, isIcon)
        // Clears the shared builder so the next run or line starts empty.
        run.setLength(0)
    }
}
