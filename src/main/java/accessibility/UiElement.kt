package accessibility

import ge.devtool.app.devicehierarchy.UiBounds

/**
 * One element of a device's UI hierarchy. label is the shown text, text the role or class name
 * (AXButton, android.widget.TextView), placeholder the raw label, role and resourceId the
 * identifier. rank is the item index of a detected list, -1 when unranked.
 */
data class UiElement(
    val label: String,
    val role: String,
    val text: String,
    val id: String,
    val placeholder: String,
    val enabled: Boolean,
    val clickable: Boolean,
    val focused: Boolean,
    val scrollable: Boolean,
    val checked: Boolean,
    val selected: Boolean,
    val password: Boolean,
    val bounds: UiBounds,
    val resourceId: String,
    val isTextInput: Boolean,
    val visible: Boolean = true,
    val visibilityEstimated: Boolean = false,
    val ownerPid: Int = 0,
    val textColor: String = "",
    val hint: String = "",
    val isInjectedElement: Boolean = false,
    val placeholderValue: String = "",
    val index: Int = -1,
    val details: String = "",
    val elementType: Int = 0,
    val value: String = "",
    val selectable: Boolean = false,
    val layer: Int = 0,
    val isLeaf: Boolean = false,
    val focusable: Boolean = false,
    val rank: Int = -1,
    val detectedListCategory: String? = null,
)
