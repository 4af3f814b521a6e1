/*
 * Records where one item of a detected group sits and what identifies it; its index becomes an
 * element's rank.
 */
package accessibility

import ge.devtool.app.devicehierarchy.UiBounds

data class DetectedListItem(
    val index: Int,
    val row: Int,
    val column: Int,
    val bounds: UiBounds,
    val centerX: Int,
    val centerY: Int,
    val text: String?,
    val resourceId: String?,
    val testTag: String?
)
