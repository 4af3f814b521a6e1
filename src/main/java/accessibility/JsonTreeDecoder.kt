/*
 * Decodes the JSON with kotlinx.serialization into private mirror classes. Each element's fields
 * then go to AxElementFactory as an ElementSpec, together with integer bounds and the element's
 * list position. The "v" key has no matching field and, like any other extra key, is skipped under
 * ignoreUnknownKeys.
 */
package accessibility

import ge.devtool.app.devicehierarchy.UiBounds
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.math.roundToInt

/**
 * Reads the versioned XCUI snapshot, {"v":1,"elements":[…]}: a flat list of elements in
 * document order, each with the attributes of [AxElementFactory.ElementSpec] under those names
 * and a frame {x, y, width, height}. A missing key takes its default.
 */
internal object JsonTreeDecoder {
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private class Tree(val elements: List<Element> = emptyList())

    @Serializable
    private class Frame(val x: Double = 0.0, val y: Double = 0.0, val width: Double = 0.0, val height: Double = 0.0)

    @Serializable
    private class Element(
        val label: String = "",
        val value: String = "",
        val placeholderValue: String = "",
        val identifier: String = "",
        val elementType: Int = 0,
        val isEnabled: Boolean = false,
        val hasKeyboardFocus: Boolean = false,
        val isScrollable: Boolean = false,
        val title: String = "",
        val selected: Boolean = false,
        val details: String = "",
        val frame: Frame = Frame(),
    )

    /** A payload that does not decode gives an empty tree. */
    fun decode(payload: String): UiElementTree {
        /**
         * Any decoding failure, including a wrong type such as a string frame, yields an empty
         * tree rather than a partial one.
         */
        val tree = try {
            json.decodeFromString<Tree>(payload)
        } catch (_: Exception) {
            return UiElementTree(emptyList())
        }
        return UiElementTree(tree.elements.mapIndexed { index, e ->
            val spec = AxElementFactory.ElementSpec(
                label = e.label,
                value = e.value,
                placeholderValue = e.placeholderValue,
                identifier = e.identifier,
                elementType = e.elementType,
                isEnabled = e.isEnabled,
                hasKeyboardFocus = e.hasKeyboardFocus,
                isScrollable = e.isScrollable,
                title = e.title,
                selected = e.selected,
                details = e.details,
            )
            val f = e.frame
            // Origin and far corner are rounded separately, so x 0.4 with width 10.2 gives left 0
            // and right 11, from 10.6 rounded.
            val bounds = UiBounds(
                f.x.roundToInt(), f.y.roundToInt(), (f.x + f.width).roundToInt(), (f.y + f.height).roundToInt()
            )
            // index is the element's position in the JSON list, so indices run from 0 to size
            // minus 1.
            AxElementFactory.buildElement(spec, bounds, index)
        })
    }
}
