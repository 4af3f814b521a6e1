/*
 * Holds a decoded macOS accessibility snapshot: a frame, an optional error and a flat node list
 * whose tree shape lives only in each node's parent index.
 */
package accessibility

import kotlinx.serialization.Serializable

/**
 * A macOS accessibility snapshot: the captured screen frame and its nodes in order. A node's
 * index is the position of its parent node; a missing key takes its default.
 */
@Serializable
data class AccessibilitySnapshot(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 0.0,
    val height: Double = 0.0,
    val error: String? = null,
    val nodes: List<AccessibilityNode> = emptyList(),
)

/**
 * The default index of -1 lies outside any node list, so StackOrderIndexer treats such a node as a
 * root.
 */
@Serializable
data class AccessibilityNode(
    val index: Int = -1,
    val role: String = "",
    val subrole: String = "",
    val name: String = "",
    val label: String = "",
    val value: String = "",
    val hint: String = "",
    val identifier: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 0.0,
    val height: Double = 0.0,
    val enabled: Boolean = false,
    val focused: Boolean = false,
)
