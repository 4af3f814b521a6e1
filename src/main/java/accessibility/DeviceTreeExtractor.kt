/*
 * Turns an accessibility snapshot payload into UiElements scaled to the size of an MJPEG image.
 * Both public extract methods parse and check the payload, find the content area, compute stacking
 * indices, and keep the nodes that overlap that area as elements. extractElements also sorts those
 * elements and appends the ones TextLayoutBuilder builds from the unmatched element indices. A
 * parse or check failure returns an empty list instead of throwing. One lenient Json instance is
 * shared by every call.
 */
package accessibility

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object DeviceTreeExtractor {
    /**
     * The Json instance is built once with configureJson and reused for every decode.
     */
    private val json = Json { configureJson(this) }

    fun extractElements(payload: String, mjpegWidth: Int, mjpegHeight: Int): List<UiElement> {
        val snapshot = parseSnapshot(payload) ?: return emptyList()
        val filtered = analyzeSnapshot(snapshot, mjpegWidth, mjpegHeight) ?: return emptyList()
        val results = filtered.elements.toMutableList()

        // This call runs before sorting, so the indices it receives still follow the order in
        // which elements were added to results.
        val layoutElements = TextLayoutBuilder.layoutElements(
            elements = results,
            indices = unmatchedIndices(snapshot.nodes, filtered.nodeToElement),
        )

        // The layout elements go after the sorted elements and are not sorted themselves.
        return ElementSorter.sort(results) + layoutElements
    }

    fun extractVisibleElements(payload: String, mjpegWidth: Int, mjpegHeight: Int): List<UiElement> {
        val snapshot = parseSnapshot(payload) ?: return emptyList()
        return analyzeSnapshot(snapshot, mjpegWidth, mjpegHeight)?.elements ?: emptyList()
    }

    fun isAccessibilityDenied(payload: String): Boolean =
        payload.contains("accessibility_denied")

    private fun parseSnapshot(payload: String): AccessibilitySnapshot? {
        // Blank and empty-object payloads are rejected before the decoder runs.
        if (payload.isBlank() || payload == "{}") return null
        val snapshot = decodeSnapshot(payload) ?: return null
        if (snapshot.error != null) return null
        // The negated comparisons reject NaN as well as zero and negative sizes.
        if (!(snapshot.width > 0.0) || !(snapshot.height > 0.0)) return null
        return snapshot
    }

    private fun analyzeSnapshot(
        snapshot: AccessibilitySnapshot,
        mjpegWidth: Int,
        mjpegHeight: Int,
    ): UiTreeAnalyzer.FilterResult? {
        val contentArea = UiTreeAnalyzer.findContentArea(snapshot)
        // Rejecting an empty area keeps collectVisibleNodes from dividing the image size by zero
        // or a negative size.
        if (contentArea.w <= 0 || contentArea.h <= 0) return null
        val stackIndices = StackOrderIndexer(snapshot.nodes).indices()
        return UiTreeAnalyzer.collectVisibleNodes(
            nodes = snapshot.nodes,
            area = contentArea,
            imageWidth = mjpegWidth,
            imageHeight = mjpegHeight,
            stackIndices = stackIndices,
        )
    }

    private fun decodeSnapshot(payload: String): AccessibilitySnapshot? =
        try {
            json.decodeFromString<AccessibilitySnapshot>(payload)
        } catch (_: Exception) {
            null
        }

    // Element indices of kept nodes whose position no node's index refers to
    private fun unmatchedIndices(
        nodes: List<AccessibilityNode>,
        nodeToElement: HashMap<Int, Int>,
    ): List<Int> {
        val matched = BooleanArray(nodes.size)
        for (node in nodes) {
            // Index values outside 0 until nodes.size are skipped instead of throwing.
            if (node.index in matched.indices) matched[node.index] = true
        }
        // The keys are positions in the same nodes list, so matched[it] stays in range. For
        // example, with nodes whose indices are 0 and 2 and keys {0, 1}, only key 1 is unmatched,
        // and its element index is returned.
        return nodeToElement.keys.filterNot { matched[it] }.map { nodeToElement[it]!! }
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        // Lenient mode accepts relaxed JSON such as unquoted strings, and ignoreUnknownKeys skips
        // fields that AccessibilitySnapshot does not declare.
        builder.isLenient = true
    }
}
