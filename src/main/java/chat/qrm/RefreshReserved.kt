package chat.qrm

import kotlinx.coroutines.CoroutineScope

/** Refreshes the reserved-name record for the client's own address. */
suspend fun refreshReserved(client: QrmClient) {
    // Calls refresh rather than ensure, so the 60-minute miss cache is skipped.
    Reserved.refresh(client.address)
}

/** The block [billingPrompt] launches after a purchase: my verified record, fetched afresh. */
fun billingCollector(client: QrmClient): suspend CoroutineScope.() -> Unit = { refreshReserved(client) }
