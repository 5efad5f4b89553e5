package chat.qrm

import androidx.activity.ComponentActivity

/** Runs the proof-of-life setup for this activity with the client's address. */
suspend fun setUpProofOfLife(activity: ComponentActivity, client: QrmClient) {
    // Only the client's address is handed over, not the client.
    ProofOfLife.setUp(activity, client.address)
}
