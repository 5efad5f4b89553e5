/*
 * Compose UI for the user's own photo wall and for viewing another owner's wall. PhotoWallSheet
 * refreshes the bulletin's wall once when opened and shows myWall in a three-column grid. Its
 * local state decides which WallPhotoSheet is shown: a non-null picked URI opens an "add" sheet,
 * and a non-null editing photo opens an "edit" sheet. Saving a new photo first copies the picked
 * image into app storage through copyIntoStore, then passes the file path to addWallPhoto.
 * PhotoWallStrip and WallItem show a read-only row of an owner's photos and fetch each photo's
 * media.
 */
package chat.qrm

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream

@Composable
fun PhotoWallSheet(
    bulletin: BulletinBridge,
    buddies: List<Buddy>,
    rooms: List<Pair<String, String>>,
    onDismiss: () -> Unit,
) {
    val t = tokens
    val context = LocalContext.current
    // The MutableState object itself is kept, not only the delegate, so it can be handed to each
    // grid item. Once an item sets it to a photo, the edit sheet below appears.
    val editingState = remember { mutableStateOf<WallPhoto?>(null) }
    var editing by editingState
    // The URI is held here until the add sheet is saved or dismissed. While it is non-null, the
    // add sheet stays on screen.
    var picked by remember { mutableStateOf<Uri?>(null) }
    // The Unit key runs this once each time the sheet enters composition, so recompositions do not
    // trigger further refreshes.
    LaunchedEffect(Unit) { bulletin.refreshWall() }
    // A cancelled pick gives null and leaves any earlier pick untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) picked = uri
    }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        shape = CardShape,
    ) {
        Column(
            Modifier
                .sheetGround()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Photo Wall", color = t.text, style = MaterialTheme.typography.titleLarge)
                    Caption(Copy.wallCount(bulletin.myWall.size, Wall.MAX))
                }
                RoundIconButton(
                    Icons.Filled.AddPhotoAlternate,
                    "Add photo",
                    { picker.launch(PickVisualMediaRequest()) },
                    prominent = true,
                    enabled = bulletin.myWall.size < Wall.MAX,
                )
            }
            Spacer(Modifier.height(16.dp))
            if (bulletin.myWall.isEmpty()) {
                Glass(Modifier.fillMaxWidth()) { PhotoWallSheetEmptyContent(t)(this) }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.heightIn(max = 460.dp),
                    contentPadding = PaddingValues(bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Items are keyed by photo id, so per-item state follows its photo when others
                    // are added or removed.
                    items(bulletin.myWall.size, key = { bulletin.myWall[it].id }) {
                        PhotoWallSheetItemContent(bulletin.myWall, bulletin, editingState)(this, it)
                    }
                }
            }
        }
    }
    // If copyIntoStore returns null, nothing is added. picked is still cleared, so the sheet
    // closes without an error.
    picked?.let { uri ->
        WallPhotoSheet(
            photo = null,
            initialAudience = bulletin.defaultAudience,
            buddies = buddies,
            rooms = rooms,
            onDismiss = { picked = null },
            onSave = { audience, caption, nsfw ->
                copyIntoStore(context, uri)?.let { file ->
                    bulletin.addWallPhoto(
                        WallPhotoSpec(
                            path = file.absolutePath,
                            nsfw = nsfw,
                            caption = caption,
                            audience = audience,
                        ),
                    )
                }
                picked = null
            },
            onRemove = null,
        )
    }
    // The nsfw value is ignored here because the NSFW switch is only offered when adding.
    // setWallPhoto receives just the audience and caption.
    editing?.let { photo ->
        WallPhotoSheet(
            photo = photo,
            initialAudience = photo.audience,
            buddies = buddies,
            rooms = rooms,
            onDismiss = { editing = null },
            onSave = { audience, caption, _ ->
                bulletin.setWallPhoto(photo.id, audience, caption)
                editing = null
            },
            onRemove = {
                bulletin.removeWallPhoto(photo.id)
                editing = null
            },
        )
    }
}

@Composable
private fun WallPhotoSheet(
    photo: WallPhoto?,
    initialAudience: Audience,
    buddies: List<Buddy>,
    rooms: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    onSave: (Audience, String, Boolean) -> Unit,
    onRemove: (() -> Unit)?,
) {
    val t = tokens
    // These values are read once, when the sheet enters composition. Later changes to photo or
    // initialAudience do not reset what the user has already edited. The sheet leaves composition
    // when its picked or editing state is cleared, so the next opening starts fresh.
    var audience by remember { mutableStateOf(photo?.audience ?: initialAudience) }
    var caption by remember { mutableStateOf(photo?.caption ?: "") }
    // The whole state object is passed to NsfwSwitch so the switch can change it. Save reads the
    // delegated value.
    val nsfwState = remember { mutableStateOf(photo?.media?.nsfw ?: false) }
    val nsfw by nsfwState
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        shape = CardShape,
    ) {
        Column(
            Modifier
                .sheetGround()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 40.dp),
        ) {
            Text(
                if (photo == null) "Add photo" else "Edit photo",
                color = t.text,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(16.dp))
            Label("Caption")
            Spacer(Modifier.height(8.dp))
            GlassInput(
                caption,
                { if (it.length <= Wall.MAX_CAPTION) caption = it },
                placeholder = "Write a caption",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
            )
            // The NSFW flag can only be chosen when adding, since an existing photo keeps the flag
            // stored in its media.
            if (photo == null) {
                Spacer(Modifier.height(16.dp))
                SettingRow("Mark NSFW", "Marked images require a second tap to reveal.") {
                    NsfwSwitch(nsfwState)
                }
            }
            Spacer(Modifier.height(20.dp))
            AudienceEditor(audience, { audience = it }, buddies = buddies, rooms = rooms)
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PillButton("Save", { onSave(audience, caption, nsfw) }, primary = true)
                PillButton("Cancel", onDismiss)
                // A Remove button appears only when a remove action is supplied, which
                // PhotoWallSheet does for the edit sheet alone.
                onRemove?.let { PillButton("Remove", it, destructive = true) }
            }
        }
    }
}

/** Horizontal strip of an owner's wall photos; fetches their media when the list changes. */
@Composable
fun PhotoWallStrip(
    photos: List<WallPhoto>,
    bulletin: BulletinBridge,
    owner: String,
    modifier: Modifier = Modifier,
) {
    // Returning early means an empty list neither fetches anything nor takes up space in the
    // layout.
    if (photos.isEmpty()) return
    // Keyed on the list, this runs again whenever a different list is passed in. It then calls
    // fetch for every photo, not only for new ones.
    LaunchedEffect(photos) { photos.forEach { bulletin.fetch(it.media, owner) } }
    LazyRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keying by id lets the row keep each item's state when the list changes.
        items(photos.size, key = { photos[it].id }) { i ->
            PhotoWallStripItemContent(photos, bulletin, owner)(this, i)
        }
    }
}

/** A profile's wall card: the title over the strip of the owner's photos. */
@Composable
fun WallItem(wall: List<WallPhoto>, bulletin: BulletinBridge, owner: String) {
    Glass(Modifier.fillMaxWidth(), padding = 16.dp) {
        Label(Copy.WALL_TITLE)
        Spacer(Modifier.height(8.dp))
        PhotoWallStrip(wall, bulletin, owner)
    }
}

/** Copies a picked image into the app's outgoing folder. Returns null if the source can't be read. */
private fun copyIntoStore(context: Context, uri: Uri): File? = runCatching {
    // mkdirs ignores an existing folder. If the folder cannot be made, opening the output file
    // throws, and runCatching turns that into null.
    val dir = File(context.filesDir, "outgoing").apply { mkdirs() }
    // The file name is built from the current time in milliseconds, after a "wall-" prefix.
    val out = File(dir, "wall-" + System.currentTimeMillis())
    // A null stream makes the whole function return null. The return leaves copyIntoStore itself
    // because runCatching is inline. use closes both streams even if the copy throws, and a throw
    // there also ends in null.
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(out).use { input.copyTo(it) }
    } ?: return null
    // The file returned has been fully written and closed by this point.
    out
}.getOrNull()
