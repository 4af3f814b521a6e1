/*
 * Reads quoted name=value attributes from markup text, starting at a given offset, and decodes
 * character entities in each value. parseAttributes walks the text once and hands each value's
 * span to unescapeValue. That function copies the span unchanged when it has no '&', and otherwise
 * passes each entity through appendEntity and decodeEntity. The result is the collected attributes
 * plus the index of the closing '>', or -1 when the text ends or breaks off first.
 */
package accessibility

object AttributeParser {
    /**
     * Whitespace, '/' and '?' between attributes are skipped, and a repeated name keeps its last
     * value. From `<a x="1" y='2'/>` at offset 2 it yields x=1 and y=2 with the offset of '>'. On
     * failure, the pairs already read are still returned, alongside -1.
     */
    fun parseAttributes(content: String, start: Int): Pair<Map<String, String>, Int> {
        val attrs = HashMap<String, String>(32)
        var index = start
        while (index < content.length) {
            val ch = content[index]
            if (ch == '>') {
                return attrs to index
            }
            if (ch.isWhitespace() || ch == '/' || ch == '?') {
                index++
                continue
            }
            val nameEnd = content.indexOf('=', index)
            if (nameEnd == -1) {
                return attrs to -1
            }
            val name = content.substring(index, nameEnd).trim()
            var valStart = nameEnd + 1
            while (valStart < content.length && content[valStart].isWhitespace()) {
                valStart++
            }
            if (valStart >= content.length) {
                return attrs to -1
            }
            val quote = content[valStart]
            if (quote != '"' && quote != '\'') {
                return attrs to -1
            }
            val valEnd = content.indexOf(quote, valStart + 1)
            if (valEnd == -1) {
                return attrs to -1
            }
            attrs[name] = unescapeValue(content, valStart + 1, valEnd)
            index = valEnd + 1
        }
        return attrs to -1
    }

    private fun unescapeValue(text: String, start: Int, end: Int): String {
        var index = start
        while (index < end && text[index] != '&') {
            index++
        }
        if (index >= end) {
            return text.substring(start, end)
        }
        val out = StringBuilder(end - start).append(text, start, index)
        while (index < end) {
            index = appendEntity(text, index, end, out)
        }
        return out.toString()
    }

    private fun appendEntity(text: String, index: Int, end: Int, out: StringBuilder): Int {
        val next = if (text[index] == '&') text.indexOf(';', index) else -1
        // A '&' with no ';' before the value's closing quote is copied as a plain character.
        if (next < 0 || next > end) {
            out.append(text[index])
            return index + 1
        }
        val entity = text.substring(index + 1, next)
        val replacement = decodeEntity(entity)
        // Unknown or undecodable entities are copied verbatim with their '&' and ';'. Decoding is
        // one pass, so "&amp;lt;" becomes "&lt;", not "<".
        if (replacement == null) {
            out.append(text, index, next + 1)
        } else {
            out.append(replacement)
        }
        return next + 1
    }

    private fun decodeEntity(entity: String): String? {
        return when {
            entity == "amp" -> "&"
            entity == "lt" -> "<"
            entity == "gt" -> ">"
            entity == "quot" -> "\""
            entity == "apos" -> "'"
            entity.startsWith("#x") || entity.startsWith("#X") -> {
                entity.substring(2).toIntOrNull(16)?.let(::codePointToString)
            }

            entity.startsWith("#") -> {
                entity.substring(1).toIntOrNull()?.let(::codePointToString)
            }

            else -> null
        }
    }

    private fun codePointToString(codePoint: Int): String? {
        // Character.toChars throws for negative or out-of-range code points; that becomes null, so
        // the entity stays verbatim.
        return runCatching { String(Character.toChars(codePoint)) }.getOrNull()
    }
}
