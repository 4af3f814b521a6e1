/*
 * Decides which accessibility nodes become UiElements and where they sit in image pixels.
 * findContentArea picks the screen region that the image is taken to show. collectVisibleNodes
 * maps each node overlapping that region into image coordinates and records which node position
 * produced which element. The role sets and isScrollContainer classify a node while its element is
 * built. Nodes are only read, never changed.
 */
package accessibility

import ge.devtool.app.devicehierarchy.UiBounds

internal object UiTreeAnalyzer {
    fun isScrollContainer(node: AccessibilityNode): Boolean {
        // Role matches are checked first. After that the subrole is tested against the narrower
        // collection set.
        if (node.role in scrollRoles) return true
        if (node.subrole in collectionRoles) return true
        val nameLower = node.name.lowercase()
        // Name hints match as substrings of the lowercased name, so "Photo Collection" or "My
        // list" counts as a scroll container. A blank name never matches.
        return nameLower.isNotBlank() && scrollNameHints.any { it in nameLower }
    }

    fun findContentArea(snapshot: AccessibilitySnapshot): ContentArea {
        // Only AXGroup nodes larger than half the snapshot in both dimensions qualify. On a
        // 400x900 snapshot, a group must exceed 200x450.
        val groups = snapshot.nodes.filter { n ->
            n.role == "AXGroup" &&
                n.width > snapshot.width * 0.5 &&
                n.height > snapshot.height * 0.5
        }.sortedWith(AreaComparator)

        // Groups are sorted largest area first, so this picks the largest portrait-or-square group
        // and falls back to the largest group of any shape.
        val best = groups.firstOrNull { it.height >= it.width } ?: groups.firstOrNull()
        return if (best != null) {
            ContentArea(best.x, best.y, best.width, best.height)
        } else {
            // No large group: use the snapshot bounds without their top 28.0
            ContentArea(
                snapshot.x,
                snapshot.y + 28.0,
                snapshot.width,
                snapshot.height - 28.0,
            )
        }
    }

    fun collectVisibleNodes(
        nodes: List<AccessibilityNode>,
        area: ContentArea,
        imageWidth: Int,
        imageHeight: Int,
        stackIndices: IntArray,
    ): FilterResult {
        // Dividing by the area size maps content-area units to image pixels. The caller has
        // already rejected a zero or negative area.
        val scaleX = imageWidth / area.w
        val scaleY = imageHeight / area.h
        val nodeToElement = HashMap<Int, Int>()
        val elements = mutableListOf<UiElement>()

        for ((i, node) in nodes.withIndex()) {
            if (node.role == "AXWindow" || node.role in chromeRoles) continue
            if (!overlapsArea(node, area)) continue
            // For example, with area x=0, y=28, w=400, h=800 and a 800x1600 image, both scales are
            // 2. A node at x=10, y=38, 50x20 then becomes left 20, top 20, right 120, bottom 60.
            // toInt truncates toward zero.
            val left = ((node.x - area.x) * scaleX).toInt().coerceAtLeast(0)
            val top = ((node.y - area.y) * scaleY).toInt().coerceAtLeast(0)
            val right = ((node.x - area.x + node.width) * scaleX).toInt().coerceAtMost(imageWidth)
            val bottom = ((node.y - area.y + node.height) * scaleY).toInt().coerceAtMost(imageHeight)
            // A node can overlap the area only on an edge, or be clipped down to nothing, and then
            // it has no extent left; it is skipped and gets no nodeToElement entry.
            if (right <= left || bottom <= top) continue
            // The key is the node's position in nodes, not node.index. The value is the element's
            // position in elements.
            nodeToElement[i] = elements.size
            // stackIndices is read at the same position as nodes, so it must have at least
            // nodes.size entries.
            elements += toElement(node, UiBounds(left, top, right, bottom), stackIndices[i])
        }

        return FilterResult(elements, nodeToElement)
    }

    /**
     * The comparisons are strict, so a node that only touches the area's edge still counts as
     * overlapping.
     */
    private fun overlapsArea(node: AccessibilityNode, area: ContentArea): Boolean =
        !(node.x + node.width < area.x) &&
            !(node.x > area.x + area.w) &&
            !(node.y + node.height < area.y) &&
            !(node.y > area.y + area.h)

    /**
     * The shown label falls back from label to value to hint, taking the first that is not blank.
     */
    private fun toElement(node: AccessibilityNode, bounds: UiBounds, stackIndex: Int) = UiElement(
        label = node.label.ifBlank { node.value.ifBlank { node.hint } },
        role = node.identifier,
        text = node.role,
        id = "",
        placeholder = node.label,
        enabled = node.role in clickableRoles,
        clickable = false,
        focused = node.enabled,
        checked = node.focused,
        selected = false,
        scrollable = isScrollContainer(node),
        password = node.role == "AXSecureTextField",
        bounds = bounds,
        resourceId = node.identifier,
        isTextInput = node.role in textInputRoles,
        layer = stackIndex,
    )

    private val clickableRoles = setOf(
        "AXButton", "AXLink", "AXMenuItem", "AXMenuBarItem",
        "AXCheckBox", "AXRadioButton", "AXSwitch", "AXCell",
        "AXTab", "AXPopUpButton", "AXToggle", "AXIncrementor",
        "AXDisclosureTriangle",
    )

    private val scrollRoles = setOf(
        "AXScrollArea", "AXScrollView", "AXTable", "AXOutline",
        "AXList", "AXCollection",
    )

    private val scrollNameHints = listOf(
        "scroll view",
        "scrollview",
        "table view",
        "tableview",
        "table",
        "collection view",
        "collectionview",
        "collection",
        "list",
    )

    private val collectionRoles = setOf(
        "AXCollectionList", "AXList", "AXTable",
    )

    private val textInputRoles = setOf(
        "AXTextField", "AXTextArea", "AXSearchField",
        "AXSecureTextField", "AXComboBox",
    )

    /**
     * Nodes with these roles are skipped by collectVisibleNodes along with AXWindow, whatever
     * their position.
     */
    private val chromeRoles = setOf("AXToolbar", "AXMenuBar", "AXMenuBarItem")

    data class ContentArea(val x: Double, val y: Double, val w: Double, val h: Double)

    /**
     * nodeToElement holds entries only for nodes that were kept; DeviceTreeExtractor uses it to
     * find unmatched elements.
     */
    class FilterResult(
        val elements: List<UiElement>,
        val nodeToElement: HashMap<Int, Int>,
    )

    /**
     * The comparison puts b before a, so the sort orders nodes by width times height, largest
     * first.
     */
    private object AreaComparator : Comparator<AccessibilityNode> {
        override fun compare(a: AccessibilityNode, b: AccessibilityNode): Int =
            (b.width * b.height).compareTo(a.width * a.height)
    }
}
