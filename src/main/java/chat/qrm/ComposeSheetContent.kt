/*
 * Renders the scrollable bottom sheet for writing a post, leaving a short "was here" note on the
 * map, or editing an existing post, and submits the result through a BulletinBridge. The caller
 * owns every piece of mutable state (text, media list, tribes, audience, map toggle and the
 * tribe-picker flag) and passes it in, so the sheet only reads and writes those holders and
 * recomposes when they change. On submit, new posts have their photos copied in through copyIn and
 * wrapped as MediaSpec, while edits send only text, tribes and audience. Success closes the sheet
 * through onDismiss; failure keeps it open and sets bulletin.problem.
 */
package chat.qrm

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Pair

/** Content of the bottom sheet for writing a new post or editing an existing one. */
internal class ComposeSheetContent(
    private val editing: Post?,
    private val kind: PostKind,
    private val tokens: Tokens,
    private val limit: Int,
    private val media: SnapshotStateList<Pair<Uri, Boolean>>,
    private val rooms: List<Pair<String, String>>,
    private val buddies: List<Buddy>,
    private val at: DoubleArray?,
    private val textState: MutableState<String>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    private val tribes: SnapshotStateList<String>,
    private val pickingTribeState: MutableState<Boolean>,
    private val audienceState: MutableState<Audience>,
    private val onMapState: MutableState<Boolean>,
    private val bulletin: BulletinBridge,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val canPost: Boolean,
) {
        /**
         * Calling an instance like a function emits the whole sheet, so the caller builds it once
         * with its state holders and invokes it inside composition.
         */
        @Composable
        operator fun invoke() {
            Column(
                Modifier.sheetGround()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 40.dp)
            ) {
                Text(
                    if (editing != null) "Edit post" else if (kind == PostKind.WasHere) "I was here" else "New post",
                    style = MaterialTheme.typography.titleLarge,
                    color = tokens.text
                )
                Spacer(Modifier.height(4.dp))
                Caption(if (kind == PostKind.WasHere) "Leave a short note on the map." else "Markdown is supported.")
                Spacer(Modifier.height(16.dp))
                // An edit that would make the text longer than limit is discarded whole rather
                // than truncated; with limit 280, pasting to reach 300 characters leaves the
                // previous text unchanged.
                GlassInput(
                    value = textState.value,
                    onValueChange = {
                        if (it.length <= limit) textState.value = it
                    },
                    placeholder = if (kind == PostKind.WasHere) "What happened here?" else "Write a post",
                    modifier = Modifier.fillMaxWidth().heightIn(min = if (kind == PostKind.WasHere) 56.dp else 140.dp),
                    singleLine = false
                )
                // The live character counter appears only for WasHere notes, where the short limit
                // matters most.
                if (kind == PostKind.WasHere) {
                    Spacer(Modifier.height(4.dp))
                    Caption("${textState.value.length} / $limit")
                }
                // Photos can be attached only to a new Post, which matches bulletin.edit taking no
                // media argument.
                if (editing == null && kind == PostKind.Post) {
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RoundIconButton(
                            Icons.Filled.AddPhotoAlternate,
                            "Add photo",
                            { picker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) }
                        )
                        Spacer(Modifier.width(12.dp))
                        Caption("One photo fills the card; more form a swipeable carousel.")
                    }
                    if (media.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Items are keyed by the URI string, and Compose lazy lists require
                            // unique keys, so media must not hold the same URI twice.
                            items(
                                media,
                                key = { it.first.toString() }) { item ->
                                Text(item.first.lastPathSegment.orEmpty(), color = tokens.text)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(20.dp)); Label("Tribes")
                Spacer(Modifier.height(8.dp))
                FlowRow(spacing = 6.dp) {
                    tribes.forEach { Caption(it) }
                }
                // The button only raises pickingTribeState; whatever observes that flag shows the
                // actual tribe picker and adds to tribes.
                Spacer(Modifier.height(8.dp)); PillButton("Add tribe", { pickingTribeState.value = true })
                Spacer(Modifier.height(20.dp));
                AudienceEditor(
                    audience = audienceState.value,
                    onChange = { audienceState.value = it },
                    rooms = rooms,
                    buddies = buddies,
                )
                if (kind == PostKind.Post) {
                    Spacer(Modifier.height(20.dp))
                    SettingRow(
                        "Place on map",
                        "Mapped posts use City precision.") {
                        // The switch can be toggled only when a location fix exists and a new post
                        // is being written; while editing it shows the current value but cannot
                        // change it.
                        Switch(
                            checked = onMapState.value,
                            onCheckedChange = { on -> onMapState.value = on },
                            enabled = at != null && editing == null
                        )
                    }
                    // The hint explains why the switch above is disabled when at is null.
                    if (at == null) Caption("No location fix is available.")
                }
                Spacer(Modifier.height(24.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    PillButton(if (editing != null) "Save" else "Post", {
                        // For a new post, each media pair becomes a MediaSpec with the Boolean as
                        // its nsfw flag, and any URI for which copyIn returns null is dropped from
                        // the post without notice. The location is attached only when the map
                        // toggle is on, so an available fix is otherwise sent as null.
                        val posted = if (editing == null) bulletin.post(
                            PostSpec(
                                text = textState.value,
                                media = media.mapNotNull { (uri, nsfw) ->
                                    copyIn(context, uri)?.let {
                                        MediaSpec(
                                            it.absolutePath,
                                            MediaKind.Photo,
                                            nsfw
                                        )
                                    }
                                },
                                audience = audienceState.value,
                                tribes = tribes.toList(),
                                at = if (onMapState.value) at else null,
                                kind = kind,
                            )
                        )
                        else bulletin.edit(editing.id, textState.value, tribes.toList(), audienceState.value)
                        // Success closes the sheet; on failure the text and selections stay in
                        // their holders, so the user can try again.
                        if (posted) onDismiss() else bulletin.problem = "The post could not be published."
                    }, enabled = canPost, primary = true)
                    // Cancel calls onDismiss directly without touching any of the state holders.
                    PillButton("Cancel", onDismiss)
                }
            }
        }

}
