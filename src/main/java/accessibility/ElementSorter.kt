/*
 * Sorts by layer, then by area, computing width times height in Long so large bounds cannot
 * overflow Int.
 */
package accessibility

object ElementSorter {
    /** Stable: by layer, then larger area first. */
    fun sort(elements: List<UiElement>): List<UiElement> =
        elements.sortedWith(
            compareBy<UiElement> { it.layer }.thenByDescending { it.bounds.width.toLong() * it.bounds.height }
        )
}
