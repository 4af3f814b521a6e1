/*
 * Wraps an element list with an emptiness check and positional indexing.
 */
package accessibility

/** Elements in the order their source listed them. */
class UiElementTree(val elements: List<UiElement>) {
    val isEmpty: Boolean get() = elements.isEmpty()

    operator fun get(index: Int): UiElement = elements[index]
}
