/*
 * A no-argument callback that hands the stored value to onPick.
 */
package chat.qrm

private class PickerDialogPickAction(
    private val onPick: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() = onPick(value)
}
