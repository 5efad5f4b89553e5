/*
 * A bottom sheet for writing or editing a post. Its text, audience, tribes, picked media and map
 * toggle live in remembered state holders, which are passed with the callbacks to
 * ComposeSheetContent for display. A flag in that state opens a separate tribe picker dialog.
 * copyIn copies a picked item into the app's files directory.
 */
package chat.qrm

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import java.io.File

/**
 * Sheet for writing a new post, or editing one when editing is non-null. Send copies the picked
 * media into app storage, hands a PostSpec to bulletin and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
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

    // The initial values come from editing only on first composition, because remember keeps them,
    // so a later change to editing does not reset them.
    val textState = remember { mutableStateOf(editing?.text ?: "") }
    val audienceState = remember {
        mutableStateOf(editing?.audience ?: bulletin.defaultAudience)
    }
    val tribes = remember {
        mutableStateListOf<String>().apply {
            this += editing?.tribes ?: emptyList()
        }
    }
    // Each picked item starts with its flag set to false.
    val media = remember { mutableStateListOf<Pair<Uri, Boolean>>() } // uri to nsfw
    val onMapState = remember {
        // The map toggle starts on for WasHere posts, or when the post being edited already has a
        // cell.
        mutableStateOf(kind == PostKind.WasHere || editing?.cell != null)
    }
    val showTribesState = remember { mutableStateOf(false) }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10),
    ) { uris: List<Uri> ->
        media += uris.map { it to false }
    }

    // Only WasHere posts have a length cap. Every other kind gets Int.MAX_VALUE, so for those only
    // the non-blank check limits canSend.
    val maxChars = if (kind == PostKind.WasHere) PostKind.WAS_HERE_MAX else Int.MAX_VALUE
    val canSend = textState.value.isNotBlank() && textState.value.length <= maxChars

    // Skip the partially expanded state so the sheet opens fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // ComposeSheetContent(...) returns a function, and the trailing () calls it inside the sheet's
    // content slot.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = CardShape,
        containerColor = Color.Transparent,
        content = {
            ComposeSheetContent(
                editing, kind, tokens, maxChars, media, rooms, buddies, at, textState, picker,
                tribes, showTribesState, audienceState, onMapState, bulletin, context, onDismiss, canSend,
            )()
        },
    )

    // The dialog sits outside the sheet. Selecting a tribe closes it and adds the tribe only if it
    // is not already listed, so there are no duplicates.
    if (showTribesState.value) {
        TribePickerDialog(
            tribes = tribes,
            onDismiss = { showTribesState.value = false },
            onSelect = {
                showTribesState.value = false
                if (it !in tribes) tribes.add(it)
            },
        )
    }
}

// ---- helpers ---------------------------------------------------------------

internal fun copyIn(context: Context, uri: Uri): File? =
    runCatching {
        // Any exception in here, such as a failed copy, is caught by runCatching and turns the
        // result into null.
        val dir = File(context.filesDir, "outgoing").apply { mkdirs() }
        // The file name joins the current milliseconds with the uri's hash code.
        val out = File(dir, "${System.currentTimeMillis()}-${uri.hashCode()}")
        // If openInputStream returns null the result is null. Both streams are closed by use.
        context.contentResolver.openInputStream(uri)?.use { i ->
            out.outputStream().use { o -> i.copyTo(o) }
            out
        }
    }.getOrNull()
