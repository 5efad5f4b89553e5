/*
 * Renders one pending request row from a list of address-to-messages entries; accepting goes to
 * the caller's callback, ignoring goes straight to the client.
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RequestItem(
    private val items: List<Any?>,
    private val onAccept: (String) -> Unit,
    private val client: QrmClient,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        @Suppress("UNCHECKED_CAST")
        val entry = items[index] as Map.Entry<String, List<Message>>
        RequestRow(
            address = entry.key,
            last = entry.value.lastOrNull(),
            onAccept = { onAccept(entry.key) },
            onIgnore = { client.ignore(entry.key) },
        )
    }

}
