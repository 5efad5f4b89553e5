package chat.qrm

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Sheet for writing a new post, or editing one when editing is non-null. Send copies the picked
 * media into app storage, hands a ComposeSpec to bulletin and closes the sheet.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class,
    ExperimentalMaterial3Api::class)
@Composable
fun ComposeSheet(
    bulletin: BulletinBridge,
    kind: PostKind,
    at: DoubleArray?,
    buddies: List<Buddy>,
    rooms: List<Pair<String, String>>,
    editing: Post? = null,
    onDismiss: () -> Unit,
) {
    val tokens = chat.qrm.tokens
    val context = LocalContext.current

    // The remember calls have no keys, so a later change to editing does not reseed these fields
    // while the sheet stays open.
    var text by remember { mutableStateOf(editing?.text ?: "") }
    var audience by remember {
        mutableStateOf(editing?.audience ?: bulletin.defaultAudience)
    }
    val tribes = remember {
        mutableStateListOf<String>().apply {
            this += editing?.tribes ?: emptyList()
        }
    }
    // Starts empty even when editing, so anything picked here replaces the saved media rather than
    // adding to it.
    val media = remember { mutableStateListOf<Pair<Uri, Boolean>>() } // uri to autoplay
    var onMap by remember {
        mutableStateOf(kind == PostKind.WasHere || editing?.cell != null)
    }
    var showTribes by remember { mutableStateOf(false) }

    // The limit of 10 applies to each pick. Results are appended, so repeated picks can add more
    // than 10 in total.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10),
    ) { uris: List<Uri> ->
        media += uris.map { it to false }
    }

    // Only "was here" posts are capped. For example, 141 characters disables Send, and so does
    // text made only of whitespace.
    val maxChars = if (kind == PostKind.WasHere) 140 else Int.MAX_VALUE
    val canSend = text.isNotBlank() && text.length <= maxChars

    // Skip the partially expanded state so the sheet opens fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = cardShape,
        containerColor = Color.Transparent,
        content = {
            Scaffold(
                modifier = Modifier.statusBarsPadding().navigationBarsPadding(),
                topBar = {
                    TopAppBar(
                        title = {
                            Text(
                                editing?.let { "Edit post" }
                                    ?: if (kind == PostKind.Plaque) "Leave a plaque" else "Was here",
                            )
                        },
                        navigationIcon = {
                            TextButton(onClick = onDismiss) {
                                tokens.label("Cancel")
                            }
                        },
                        actions = {
                            TextButton(
                                enabled = canSend,
                                onClick = {
                                    val sendAt = if (kind == PostKind.WasHere) at else null
                                    val localFiles = media.mapNotNull { (uri, autoplay) ->
                                        copyIn(context, uri)?.let { it to autoplay }
                                    }
                                    bulletin.send(
                                        ComposeSpec(
                                            text = text,
                                            media = localFiles.map { it.first },
                                            autoplayDeclined = localFiles
                                                .map { it.first.name to it.second }
                                                .toMap(),
                                            at = sendAt,
                                            audience = audience,
                                            tribes = tribes,
                                        ),
                                    )
                                    onDismiss()
                                },
                            ) {
                                tokens.label("Send")
                            }
                        },
                    )
                },
            ) { padding ->
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                        .imePadding(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Shown only for new "was here" posts. A null location means the post falls
                    // back to the cell.
                    if (kind == PostKind.WasHere && editing == null) {
                        tokens.label(if (at != null) "Pinned at your location" else "Pinned at your cell")
                    }

                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                        label = {
                            tokens.label(if (kind == PostKind.WasHere) "Message (140 max)" else "Message")
                        },
                        supportingText = {
                            tokens.caption("${text.length}/${if (kind == PostKind.WasHere) maxChars else "∞"}")
                        },
                    )

                    // Media strip.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            tokens.label("Media")
                            Spacer(Modifier.width(8.dp))
                            TextButton(onClick = {
                                picker.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageAndVideo,
                                    ),
                                )
                            }) { tokens.label("Add photo / video / GIF") }
                            // Editing sends only the media in this strip, so the saved set is
                            // overwritten.
                            if (editing != null) {
                                tokens.caption("Replaces saved media")
                            }
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Items are keyed by URI string, so removing or toggling an item keeps
                            // the other cards' state attached to the right item.
                            items(
                                media,
                                key = { it.first.toString() },
                            ) { item ->
                                val (uri, autoplay) = item
                                // Checked for every item on every composition of that item, so the
                                // check is not cached.
                                val isVideo = bulletin.isVideo(context, uri)
                                ElevatedCard(
                                    shape = cardShape,
                                    modifier = Modifier.semantics(
                                        mergeDescendants = true,
                                    ) {
                                        // Images get an empty action. The filter below drops it,
                                        // giving "Image · tap label to remove" with no doubled
                                        // separator.
                                        val action = when {
                                            isVideo && autoplay ->
                                                "auto-playing on open"
                                            isVideo ->
                                                "tap-to-play on open"
                                            else -> ""
                                        }
                                        contentDescription =
                                            listOf(
                                                if (isVideo) "Video" else "Image",
                                                action,
                                                "tap label to remove",
                                            )
                                                .filter { it.isNotEmpty() }
                                                .joinToString(" · ")
                                    },
                                ) {
                                    Column(
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        // The preview is drawn from the local URI. Manual policy
                                        // keeps videos from playing in the composer.
                                        MediaAttachment(
                                            bulletin,
                                            Attachment("", 0L, ""),
                                            uri.toString(),
                                            onTapImage = {},
                                            videoPolicy = MediaPolicy.Manual,
                                        )
                                        // Removes the first pair equal to this one, which is both
                                        // the URI and the current autoplay flag.
                                        TextButton(onClick = {
                                            media.remove(item)
                                        }) { tokens.label("Remove") }
                                        if (isVideo) {
                                            Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                tokens.label(if (autoplay) "Autoplay" else "Tap-to-play")
                                                Spacer(Modifier.width(6.dp))
                                                Switch(
                                                    checked = autoplay,
                                                    onCheckedChange = {
                                                        val i = media.indexOf(item)
                                                        if (i >= 0) {
                                                            media[i] = item.first to it
                                                        }
                                                    },
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // "Was here" controls.
                    if (kind == PostKind.WasHere) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Switch(
                                checked = onMap,
                                onCheckedChange = { onMap = it },
                                enabled = at != null && editing == null,
                            )
                            Spacer(Modifier.width(8.dp))
                            tokens.label("Cast on the map")
                        }
                    }

                    // Audience picker.
                    tokens.label("Who can see this")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = audience == Audience.Public,
                            onClick = { audience = Audience.Public },
                            label = { tokens.label("Public") },
                            leadingIcon = if (audience == Audience.Public) {
                                {
                                    Icon(
                                        Icons.Filled.Public,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                    )
                                }
                            } else null,
                        )
                        FilterChip(
                            selected = audience == Audience.Buddies,
                            onClick = { audience = Audience.Buddies },
                            label = { tokens.label("Buddies") },
                            leadingIcon = if (audience == Audience.Buddies) {
                                {
                                    Icon(
                                        Icons.Filled.People,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                    )
                                }
                            } else null,
                        )
                        FilterChip(
                            selected = audience == Audience.Whitelist,
                            onClick = { audience = Audience.Whitelist },
                            label = { tokens.label("Chosen buddies…") },
                        )
                    }

                    // Tribes.
                    tokens.label("Directed at tribes")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        for (s in tribes) {
                            // Keyed on the tribe name, so the callback keeps the same identity
                            // across recompositions. It ignores its Tribe argument and removes s.
                            val stableOnRemove: (Tribe) -> Unit = remember(s) {
                                {
                                    tribes.remove(s)
                                }
                            }
                            TribeBadge(Tribe.Chosen(s), onRemove = stableOnRemove)
                        }
                        TextButton(onClick = { showTribes = true }) { tokens.label("+ tribe") }
                    }

                    tokens.caption(
                        "Video will only play all-the-way-open if you say yes on the next screen.",
                    )
                }
            }
        },
    )

    // Composed outside the sheet. Choosing a tribe that is already listed closes the dialog
    // without adding a duplicate.
    if (showTribes) {
        TribePickerDialog(
            tribes = tribes,
            onDismiss = { showTribes = false },
            onSelect = {
                showTribes = false
                if (it !in tribes) tribes.add(it)
            },
        )
    }
}

// ---- helpers ---------------------------------------------------------------

private fun copyIn(context: Context, uri: Uri): File? =
    runCatching {
        // The outgoing directory is created on demand. mkdirs is harmless when the directory
        // already exists.
        val dir = File(context.filesDir, "outgoing").apply { mkdirs() }
        // The name is the current time in milliseconds plus the URI hash, so copies of different
        // URIs made in the same millisecond still differ.
        val out = File(dir, "${System.currentTimeMillis()}-${uri.hashCode()}")
        // Returns null when the resolver gives no stream. Any exception, including a failed copy,
        // is also turned into null by runCatching, and the caller then drops that item.
        context.contentResolver.openInputStream(uri)?.use { i ->
            out.outputStream().use { o -> i.copyTo(o) }
            // This is the value of the use block, and so the result of the whole function on
            // success.
            out
        }
    }.getOrNull()
