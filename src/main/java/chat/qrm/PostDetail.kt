/*
 * Renders one post's detail page: a header with the author's display name and status, a scrolling
 * list built by PostDetailItems, and a comment composer pinned at the bottom. PostDetailScreen
 * keeps the draft text and the comment being edited in two remembered states. It passes both
 * states into PostDetailItems, so list items can load a comment into the composer. Sending then
 * goes to the bridge's edit or new-comment call, depending on that editing state. ReactionButton
 * and CommentRow draw a reaction pill and a comment card, and attach actions only when allowed.
 */
package chat.qrm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/// Detail page for one post: author-only delete, comment editing and
/// deleting, and an offline banner.
///
/// The comment box is disabled when the author is offline and the viewer is
/// not the author.
@Composable
fun PostDetailScreen(
    post: Post,
    bulletin: BulletinBridge,
    myAddress: String,
    myName: String,
    profile: Profile?,
    authorOnline: Boolean,
    onBack: () -> Unit,
    onEdit: (Post) -> Unit,
) {
    val tokens = chat.qrm.tokens
    // Kept as State objects, not only as delegated vars, because the same objects go to
    // PostDetailItems below; a change made there shows up in this composer.
    val draftState = remember { mutableStateOf("") }
    val editingState = remember { mutableStateOf<Comment?>(null) }
    var commentText by draftState
    var editingComment by editingState
    // A post with no entry yields an empty list, so the lookups below never see null.
    // With "only content from my buddies" on, comments from anyone else are not shown.
    val store = BuddyStore.shared(LocalContext.current)
    val comments = (bulletin.comments[post.id] ?: emptyList())
        .filter { store.showsContentFrom(it.from, myAddress) }
    val reactions = bulletin.reactions[post.id] ?: emptyList()
    // Identity is the author address, not the name; this flag drives the delete button, the read
    // skip and whether the composer is enabled.
    val isMine = post.author == myAddress

    // With a comment under edit, the draft replaces that comment's text; otherwise it becomes a
    // new comment. Draft and edit mode are cleared only when the bridge reports success, so a
    // failed send keeps the text for another try.
    fun sendComment() {
        val editing = editingComment
        val ok = if (editing != null) {
            bulletin.editComment(post.id, editing.id, commentText)
        } else {
            bulletin.comment(post.id, commentText)
        }
        if (ok) {
            commentText = ""
            editingComment = null
        }
    }

    // Keyed on post.id, so read runs once per opened post rather than on every recomposition. It
    // is skipped for one's own posts and while the author is offline, and a blank name is sent as
    // "Guest". Nothing needs undoing, hence the empty onDispose.
    DisposableEffect(post.id) {
        if (!isMine && authorOnline) bulletin.read(post, myName.ifBlank { "Guest" })
        onDispose {}
    }

    // Requests the author's profile again only when the author changes.
    LaunchedEffect(post.author) {
        bulletin.profile(post.author)
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The name falls back to Brand.mask of the author address when the profile is null
                // or its name is empty. The third argument is true only when the profile exists
                // and carries the likely-human tribe tag.
                val flag = Flag.name(
                    profile?.country, profile?.name?.takeIf { it.isNotEmpty() }
                        ?: Brand.mask(post.author),
                    profile?.tribes?.contains(Tribe.LIKELY_HUMAN_TAG) == true,
                )
                Text(flag, color = tokens.text, style = MaterialTheme.typography.titleLarge)
                // The offline text shows only to other viewers; for their own post the author sees
                // the online text even when authorOnline is false.
                Caption(
                    if (!authorOnline && !isMine) "The author is offline, so this post is gone."
                    else "The author is online, so this post is open for reading and comments."
                )
            }
            if (isMine) {
                // Leaves the screen right after the delete, so the removed post is not shown any
                // longer.
                RoundIconButton(Icons.Filled.Delete, "Delete", onClick = {
                    bulletin.delete(post.id)
                    onBack()
                }, tint = tokens.gift)
            }
        }

        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = PostDetailItems(
                comments, profile, authorOnline, post, bulletin, isMine, onEdit, reactions, post.id,
                editingState, draftState,
            ),
        )

        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Typing is allowed under the same rule as sending, authorOnline or isMine. The
            // placeholder switches while a comment is being edited.
            GlassInput(
                commentText,
                { commentText = it },
                if (editingComment != null) "Edit your comment" else "Write a comment",
                Modifier.weight(1f),
                authorOnline || isMine,
                false,
            )
            Spacer(Modifier.width(8.dp))
            // A whitespace-only draft such as "  " keeps Send disabled even when commenting is
            // allowed.
            val canSend = commentText.isNotBlank() && (authorOnline || isMine)
            RoundIconButton(
                Icons.Filled.ArrowUpward, "Send",
                onClick = { sendComment() },
                enabled = canSend,
                size = 48.dp,
                accent = canSend,
            )
        }
    }
}

@Composable
internal fun ReactionButton(kind: String, count: Int, enabled: Boolean, onClick: () -> Unit) {
    val tokens = chat.qrm.tokens
    // Any kind other than "heart" or "up" falls back to the grass icon.
    val icon = when (kind) {
        "heart" -> Icons.Filled.Favorite
        "up" -> Icons.Filled.ThumbUp
        else -> Icons.Filled.Grass
    }
    val base = Modifier
        .height(36.dp)
        .clip(PillShape)
        .background(tokens.glassStrong)
        .border(1.dp, tokens.hairline, PillShape)
    // A disabled pill gets no click handler at all. Padding comes after the clickable, so the
    // padded area is part of the tap target.
    val mod = (if (enabled) base.clickableNoRipple(onClick) else base).padding(horizontal = 14.dp)
    Row(mod, verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.material3.Icon(
            icon,
            contentDescription = Copy.reactionLabel(kind),
            modifier = Modifier.size(15.dp),
            tint = if (enabled) tokens.accent else tokens.textSecondary.copy(alpha = 0.5f),
        )
        // A count of zero or less shows only the icon.
        if (count > 0) {
            Spacer(Modifier.width(6.dp))
            Text(count.toString(), color = tokens.text, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun CommentRow(
    comment: Comment,
    canEdit: Boolean,
    canDelete: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val tokens = chat.qrm.tokens
    Glass(Modifier.fillMaxWidth(), radius = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(comment.nick, color = tokens.text, style = MaterialTheme.typography.titleSmall)
            // The weighted spacer pushes the "Edited" caption to the right edge.
            Spacer(Modifier.weight(1f))
            if (comment.wasEdited) Caption("Edited")
        }
        Spacer(Modifier.height(4.dp))
        Text(comment.text, color = tokens.text, style = MaterialTheme.typography.bodyLarge)
        // The action row and its spacing appear only when the caller grants at least one of edit
        // or delete.
        if (canEdit || canDelete) {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (canEdit) PillButton("Edit", onClick = onEdit)
                if (canDelete) PillButton("Delete", onClick = onDelete, destructive = true)
            }
        }
    }
}
