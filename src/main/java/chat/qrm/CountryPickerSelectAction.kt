/*
 * Tap action that passes its fixed country code to onPick when invoked.
 */
package chat.qrm

internal class CountryPickerSelectAction(private val onPick: (String) -> Unit, private val code: String) : () -> Unit {

    public override fun `invoke`(): kotlin.Unit {
        onPick(code)
    }
}
