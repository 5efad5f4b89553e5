/*
 * Renders the tribes card: a badge row built from the client's status and the user's chosen tribe
 * tags, plus a button that raises a shared picking flag. The tribes list is a snapshot list shared
 * with the caller, so a removal here recomposes every reader of it.
 */
package chat.qrm

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MeScreenTribesItem(
    private val client: QrmClient,
    private val tribes: SnapshotStateList<String>,
    private val compactButton: Modifier,
    private val pickingTribeState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Glass(Modifier.fillMaxWidth()) {
            Label("Tribes")
            Spacer(Modifier.height(4.dp))
            Caption("Choose your tribes here; earned tribes appear when active and cannot be selected.")
            Spacer(Modifier.height(10.dp))
            // The badge order is fixed: "verified" when a reserved record exists for the client
            // address, then "likely human", then the chosen tags in list order.
            val badges = buildList {
                if (Reserved.record(client.address) != null) add("verified")
                if (ProofOfLife.isLikelyHuman(client.address)) add("likely human")
                addAll(tribes)
            }
            TribeBadges(
                tags = badges,
                live = client.rooms.inRoom,
                hosting = client.rooms.isHost,
            ) { tribe ->
                if (tribe is Tribe.Chosen) {
                    tribes.remove(tribe.tag)
                }
            }
            Spacer(Modifier.height(10.dp))
            PillButton(
                text = "Add tribe",
                onClick = { pickingTribeState.value = true },
                modifier = compactButton,
            )
        }
    }
}
