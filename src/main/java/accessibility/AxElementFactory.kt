package accessibility

import ge.devtool.app.devicehierarchy.UiBounds

/**
 * Builds [UiElement]s from XCUIElement snapshot attributes and maps numeric
 * element types to AX role names.
 */
object AxElementFactory {

    // Returns the first non-blank candidate for a node's label; if all are
    // blank, the last candidate is returned as is.
    fun firstNonBlank(
        label: String,
        title: String,
        value: String,
        placeholder: String,
    ): String = label.ifBlank { title.ifBlank { value.ifBlank { placeholder } } }

    /**
     * title, selected and details have defaults, so callers that don't read those attributes can
     * omit them.
     */
    data class ElementSpec(
        val label: String,
        val value: String,
        val placeholderValue: String,
        val identifier: String,
        val elementType: Int,
        val isEnabled: Boolean,
        val hasKeyboardFocus: Boolean,
        val isScrollable: Boolean,
        val title: String = "",
        val selected: Boolean = false,
        val details: String = "",
    )

    /** Assembles a [UiElement] from a gathered field tuple plus its geometry. */
    fun buildElement(spec: ElementSpec, b: UiBounds, index: Int): UiElement {
        /**
         * Fallback order is label, then title, then value, then placeholder, so an element with
         * only placeholder text still gets a label.
         */
        val combinedText = firstNonBlank(spec.label, spec.title, spec.value, spec.placeholderValue)
        /**
         * Here clickable is always false and id is always empty. placeholder keeps the raw label
         * even when combinedText came from another field.
         */
        return UiElement(
            label = combinedText,
            role = spec.identifier,
            text = roleName(spec.elementType),
            id = "",
            placeholder = spec.label,
            enabled = spec.elementType in interactiveTypes,
            clickable = false,
            focused = spec.isEnabled,
            scrollable = spec.isScrollable,
            checked = spec.hasKeyboardFocus,
            selected = spec.elementType in containerTypes,
            // 50 is mapped to AXSecureTextField.
            password = spec.elementType == 50,
            bounds = b,
            resourceId = spec.identifier,
            isTextInput = spec.elementType in textInputTypes,
            placeholderValue = spec.placeholderValue,
            index = index,
            details = spec.details,
            elementType = spec.elementType,
            value = spec.value,
            selectable = spec.selected,
        )
    }

    // Element types treated as interactive.
    private val interactiveTypes = setOf(9, 10, 12, 14, 16, 17, 23, 40, 41, 42, 75)

    // Element types that accept text input.
    private val textInputTypes = setOf(45, 49, 50, 51, 52, 53)

    // Container element types.
    private val containerTypes = setOf(26, 32, 46)

    // Mapped types use their AX role; other positive types become
    // XCUIElementType<id>, and anything else is AXGroup.
    fun roleName(elementType: Int): String {
        // A mapped type takes precedence. Examples: 27 gives AXImage, 99 gives XCUIElementType99,
        // and 0 or a negative type gives AXGroup.
        mappedClassNames[elementType]?.let { return it }
        if (elementType > 0) return "XCUIElementType$elementType"
        return "AXGroup"
    }

    // Element type id -> AX role name, for types with a mapping.
    private val mappedClassNames = mapOf(
        2 to "AXApplication",
        4 to "AXWindow",
        8 to "AXStaticText",
        9 to "AXButton",
        10 to "AXRadioButton",
        12 to "AXCheckBox",
        14 to "AXPopUpButton",
        16 to "AXMenuButton",
        17 to "AXToolbarButton",
        23 to "AXSwitch",
        26 to "AXTable",
        27 to "AXImage",
        32 to "AXCollectionView",
        40 to "AXSwitch",
        41 to "AXToggle",
        42 to "AXLink",
        43 to "AXImage",
        45 to "AXSearchField",
        46 to "AXScrollView",
        48 to "AXStaticText",
        49 to "AXTextField",
        50 to "AXSecureTextField",
        51 to "AXSearchField",
        52 to "AXTextView",
        53 to "AXTextView",
        58 to "AXWebView",
        75 to "AXCell",
    )
}
