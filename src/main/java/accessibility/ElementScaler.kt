/*
 * Maps the element bounds of a UiElementTree into MJPEG image pixels, using one reference element
 * as the source frame. The reference axes are swapped when its orientation differs from the
 * image's. Each element is scaled separately, rounded and clamped to the image, dropped if it is
 * empty or of an excluded type, and given layer -1. ElementSorter then orders the elements that
 * remain.
 */
package accessibility

import ge.devtool.app.devicehierarchy.UiBounds
import kotlin.math.roundToInt

object ElementScaler {
    fun scaleElements(tree: UiElementTree, mjpegWidth: Int, mjpegHeight: Int): List<UiElement> {
        if (tree.isEmpty) return emptyList()
        // Reference frame: first element of type 4 (window) with a width, else the first element
        val refWindow = tree.elements.firstOrNull { it.elementType == 4 && it.bounds.width > 0 }
            ?: tree[0]
        val rawWidth = refWindow.bounds.width.toDouble()
        val rawHeight = refWindow.bounds.height.toDouble()
        // Swap the reference axes when its orientation differs from the image
        val rotated = (rawWidth > rawHeight && mjpegWidth < mjpegHeight) ||
            (rawWidth < rawHeight && mjpegWidth > mjpegHeight)
        val refWidth = if (rotated) rawHeight else rawWidth
        val refHeight = if (rotated) rawWidth else rawHeight
        // Coercing to at least 1.0 prevents division by zero when the reference has a zero-sized
        // side.
        val scaleX = mjpegWidth / refWidth.coerceAtLeast(1.0)
        val scaleY = mjpegHeight / refHeight.coerceAtLeast(1.0)
        return tree.elements
            .mapNotNull { scaleElement(it, scaleX, scaleY, mjpegWidth, mjpegHeight) }
            .let(ElementSorter::sort)
    }

    private fun scaleElement(
        element: UiElement,
        scaleX: Double,
        scaleY: Double,
        mjpegWidth: Int,
        mjpegHeight: Int,
    ): UiElement? {
        // Types 2 (application) and 4 (window) are never emitted, including the reference element itself.
        if (element.elementType == 2 || element.elementType == 4) return null
        val srcBounds = element.bounds
        if (srcBounds.width <= 0 || srcBounds.height <= 0) return null
        // Each edge is rounded to the nearest pixel and clamped to the image, so an element that
        // sticks out of the frame is clipped instead of dropped.
        val left = (srcBounds.left * scaleX).roundToInt().coerceIn(0, mjpegWidth)
        val top = (srcBounds.top * scaleY).roundToInt().coerceIn(0, mjpegHeight)
        val right = (srcBounds.right * scaleX).roundToInt().coerceIn(0, mjpegWidth)
        val bottom = (srcBounds.bottom * scaleY).roundToInt().coerceIn(0, mjpegHeight)
        // After clamping, an element lying wholly outside the image collapses to zero width or
        // height and is removed here.
        if (right <= left || bottom <= top) return null
        return element.copy(
            bounds = UiBounds(left, top, right, bottom),
            layer = -1,
        )
    }
}
