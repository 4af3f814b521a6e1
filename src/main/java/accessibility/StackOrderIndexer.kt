/*
 * Walks each node's parent chain until it leaves the list, repeats, or reaches a node whose depth
 * is known, then numbers the chain back from there.
 */
package accessibility

/**
 * Gives each node its depth along its chain of parents (a node's index is its parent's
 * position). A node whose index lies outside the list is a root, at depth 0; a chain that comes
 * back on itself is cut where it closes, so the node reached last counts as a root.
 */
class StackOrderIndexer(private val nodes: List<AccessibilityNode>) {
    fun indices(): IntArray {
        val depths = IntArray(nodes.size) { -1 }
        for (start in nodes.indices) {
            val chain = LinkedHashSet<Int>()
            var i = start
            while (i in nodes.indices && depths[i] < 0 && chain.add(i)) i = nodes[i].index
            // Parents [1,0,1] give depths [1,0,1]: the first walk stops on the repeat of node 0,
            // and node 2 builds on node 1.
            var depth = if (i in nodes.indices && depths[i] >= 0) depths[i] + 1 else 0
            for (node in chain.reversed()) depths[node] = depth++
        }
        return depths
    }
}
