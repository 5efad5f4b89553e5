package chat.qrm

/** Refreshes the reserved-name record for the client's own address. */
suspend fun refreshReserved(client: QrmClient) {
    // Calls refresh rather than ensure, so the 60-minute miss cache is skipped.
    Reserved.refresh(client.address)
}
