/*
 * Sets the tribe filter state to the key it receives, which recomposes anything reading that
 * state.
 */
package chat.qrm

import androidx.compose.runtime.MutableState

internal class TribeFilterSetter(
    private val tribeFilter: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        tribeFilter.value = it
    }
}
