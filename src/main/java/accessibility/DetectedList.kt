/*
 * Holds one detected group: its layout mode, column count and items.
 */
package accessibility

data class DetectedList(
    val type: LayoutMode,
    val columns: Int,
    val items: List<DetectedListItem>
)
