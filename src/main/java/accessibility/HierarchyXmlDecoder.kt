/*
 * Scans the dump tag by tag without an XML library, then turns each node's attribute map into a
 * UiElement. A stack of open node positions lets each node learn whether another node opened
 * inside it. AttributeParser returns a tag's attributes and the index of its closing '>', or -1.
 * That index drives the self-closing check and where the next scan starts. Tags other than node
 * are read and skipped.
 */
package accessibility

import ge.devtool.app.devicehierarchy.UiBounds

/**
 * Reads an Android uiautomator dump: a <hierarchy> of nested <node> tags whose bounds attribute
 * reads "[left,top][right,bottom]". Gives one element per node in document order.
 */
internal object HierarchyXmlDecoder {
    /**
     * Captures four signed integers from "[l,t][r,b]"; only the first match in the attribute is
     * used.
     */
    private val boundsPattern = Regex("""\[(-?\d+),(-?\d+)]\[(-?\d+),(-?\d+)]""")

    /** A malformed tag ends the scan; the nodes read before it are kept. */
    fun decode(payload: String): UiElementTree {
        // nodes and hasChild grow in step, so position i in both always refers to the same node
        // tag.
        val nodes = mutableListOf<Map<String, String>>()
        val hasChild = mutableListOf<Boolean>()
        val open = ArrayDeque<Int>()
        var index = payload.indexOf('<')
        // indexOf gives -1 once no '<' remains, which falls outside payload.indices and ends the
        // loop.
        while (index in payload.indices) {
            if (payload.startsWith("</", index)) {
                val end = payload.indexOf('>', index)
                if (end == -1) break
                // Only a closing node tag pops; other closing tags, such as </hierarchy>, leave
                // the stack as it is.
                if (payload.startsWith("</node", index)) open.removeLastOrNull()
                index = payload.indexOf('<', end)
                continue
            }
            var nameEnd = index + 1
            while (nameEnd < payload.length && !payload[nameEnd].isWhitespace() &&
                payload[nameEnd] != '>' && payload[nameEnd] != '/'
            ) {
                nameEnd++
            }
            val (attrs, end) = AttributeParser.parseAttributes(payload, nameEnd)
            if (end == -1) break
            if (payload.substring(index + 1, nameEnd) == "node") {
                // The innermost open node gains a child, so it is no leaf; <node><node/></node>
                // gives leaf flags false, true.
                open.lastOrNull()?.let { hasChild[it] = true }
                nodes += attrs
                hasChild += false
                // end points at '>', so the character before it is '/' only for a self-closing
                // tag, which never needs a pop.
                if (payload[end - 1] != '/') open.addLast(nodes.lastIndex)
            }
            index = payload.indexOf('<', end)
        }
        return UiElementTree(nodes.mapIndexed { i, attrs -> toElement(attrs, i, !hasChild[i]) })
    }

    private fun toElement(attrs: Map<String, String>, index: Int, isLeaf: Boolean): UiElement {
        val className = attrs["class"].orEmpty()
        val resourceId = attrs["resource-id"].orEmpty()
        val hint = attrs["hint"].orEmpty()
        // Only the exact string "true" sets a flag; a missing or different value gives false.
        fun flag(name: String) = attrs[name] == "true"
        return UiElement(
            label = attrs["text"].orEmpty(),
            role = resourceId,
            text = className,
            id = "",
            placeholder = attrs["content-desc"].orEmpty(),
            enabled = flag("enabled"),
            clickable = flag("clickable"),
            focused = flag("focused"),
            scrollable = flag("scrollable"),
            checked = flag("checked"),
            selected = flag("selected"),
            password = flag("password"),
            bounds = parseBounds(attrs["bounds"].orEmpty()),
            resourceId = resourceId,
            isTextInput = isTextInput(className, resourceId, hint),
            hint = hint,
            index = index,
            isLeaf = isLeaf,
            focusable = flag("focusable"),
        )
    }

    private fun isTextInput(className: String, resourceId: String, hint: String): Boolean {
        val classLower = className.lowercase()
        val idLower = resourceId.lowercase()
        val hintLower = hint.lowercase()
        // Substring match, so a class containing any edit-class keyword, or an id or hint
        // containing any hint word, counts.
        return InputKeywords.getEditClassNames().any { it in classLower } ||
            InputKeywords.getHintWords().any { it in idLower || it in hintLower }
    }

    private fun parseBounds(value: String): UiBounds {
        // An empty or missing bounds attribute has no match and gives a zero rectangle.
        val numbers = boundsPattern.find(value)?.destructured?.toList()?.map { it.toInt() }
            ?: return UiBounds(0, 0, 0, 0)
        return UiBounds(numbers[0], numbers[1], numbers[2], numbers[3])
    }
}
