/*
 * A no-argument callback that hands the stored tag to onPick.
 */
package chat.qrm

private class TribeTagPickAction(
    private val onPick: (String) -> Unit,
    private val tag: String,
) : () -> Unit {
    override fun invoke() = onPick(tag)
}
