/*
 * Derives size and integer centers; centers truncate, so left 1 and right 4 give centerX 2.
 */
package ge.devtool.app.devicehierarchy

/**
 * An element's rectangle in pixels; right and bottom are exclusive edges.
 */
data class UiBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
    val centerX: Int get() = (left + right) / 2
    val centerY: Int get() = (top + bottom) / 2
}
