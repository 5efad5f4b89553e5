/*
 * Shows a searchable, sortable list of the posts a BulletinBridge holds in `mine`, with a compact
 * or full card for each post. BulletinScreen keeps the query, sort, tribe and map toggle as
 * remembered state and asks the bridge once to refresh its posts. It then derives the visible list
 * from those four values plus the posts and their reactions. Tapping a tribe badge on a card sets
 * the tribe filter, and a chip clears it. Creating and opening posts is handed back to the caller
 * through onCompose and onOpen.
 */
package chat.qrm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

// ───────────────────────── bulletin ─────────────────────────

@Composable
fun BulletinScreen(bulletin: BulletinBridge, myName: String, onCompose: (PostKind) -> Unit, onOpen: (Post) -> Unit,) {

        // The filter trims and lowercases the query, so a query of only spaces matches every post.
        var query by remember { mutableStateOf("") }

        // The sort chip steps through BulletinSort.entries and wraps, so this is only the starting
        // order.
        var sort by remember { mutableStateOf(BulletinSort.Newest) }

        // Null means no tribe filter. A badge tap in PostCard sets it, and the selected chip below
        // clears it.
        var tribe by remember { mutableStateOf<String?>(null) }

        // While true, posts without a cell are hidden.
        var onMap by remember { mutableStateOf(false) }

        // The key is Unit, so the refresh runs once when the screen enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { bulletin.refreshMine() }

        // A copied list compares by content, so as a remember key it triggers a rebuild only when
        // the posts really change.
        val posts = bulletin.mine.toList()

        // Any change to the posts, their reactions, the query, the sort, the tribe or the map
        // toggle rebuilds the list. Other state does not trigger a rebuild.
        val visible = remember(posts, bulletin.reactions.toMap(), query, sort, tribe, onMap) {

                // A post is kept only when all three tests pass: the query is empty or appears in
                // its text or tribe tags, no tribe is chosen or the post has that tribe, and the
                // map toggle is off or the post has a cell. For example, the query " Park "
                // becomes "park" and matches the text "Central PARK".
                val filtered = bulletin.mine

                        .filter { post ->

                                val q = query.trim().lowercase()

                                (q.isEmpty() || post.text.lowercase().contains(q) ||

                                        post.tribes.any { it.contains(q) }) &&

                                        (tribe == null || tribe in post.tribes) &&

                                        (!onMap || post.cell != null)

                        }

                // The when has no else branch, so it must cover every sort. The sorted list it
                // returns becomes the remembered value.
                when (sort) {

                        // sortKey is also formatted by stamp as Unix milliseconds, so a larger key
                        // means a later post.
                        BulletinSort.Newest -> filtered.sortedByDescending { it.sortKey }

                        BulletinSort.Oldest -> filtered.sortedBy { it.sortKey }

                        // A post's score is the sum of its reaction counts, and a post with no
                        // reactions scores 0. Counts of 2 and 3 give 5, which ranks above a single
                        // count of 4.
                        BulletinSort.MostReacted -> filtered.sortedByDescending { post ->

                                bulletin.reactions[post.id].orEmpty().sumOf { it.count }

                        }

                }

        }

        Column(Modifier.fillMaxSize().statusBarsPadding()) {

                Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {

                        Column(Modifier.weight(1f)) {

                                Text("Bulletin", color = tokens.text, style = MaterialTheme.typography.titleLarge)

                                Caption("Posts disappear when their authors go offline.")

                        }

                        // Both buttons only report a PostKind to the caller; this screen never
                        // creates a post itself.
                        RoundIconButton(Icons.Filled.Place, "I was here", { onCompose(PostKind.WasHere) })

                        Spacer(Modifier.width(8.dp))

                        RoundIconButton(Icons.Filled.Add, "New post", { onCompose(PostKind.Post) }, filled = true)

                }

                Column(Modifier.padding(horizontal = 16.dp)) {

                        GlassInput(query, { query = it }, "Search Bulletin", Modifier.fillMaxWidth())

                        Spacer(Modifier.height(10.dp))

                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {

                                // The sort when covers exactly three entries. So from ordinal 2
                                // the next index is (2 + 1) % 3 = 0, which wraps to the first
                                // entry.
                                FilterChip(sort.label, Icons.Filled.Sort) { sort = BulletinSort.entries[(sort.ordinal + 1) % BulletinSort.entries.size] }

                                FilterChip("On map", Icons.Filled.Place, selected = onMap) { onMap = !onMap }

                                // This chip exists only while a tribe is chosen, and tapping it
                                // removes the filter.
                                tribe?.let { FilterChip(it, selected = true) { tribe = null } }

                        }

                }

                Spacer(Modifier.height(12.dp))

                // The empty state separates two cases: no posts at all, or posts that the filters
                // hide.
                if (visible.isEmpty()) {

                        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {

                                Glass {

                                        Text(if (bulletin.mine.isEmpty()) "Nothing here yet" else "No matches", color = tokens.text, style = MaterialTheme.typography.titleMedium)

                                        Spacer(Modifier.height(4.dp))

                                        Caption(if (bulletin.mine.isEmpty()) "Leave the first post while you are online." else "Change your search or filters.")

                                }

                        }

                } else {

                        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 140.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {

                                // Keying items by post id keeps each item's state with its post
                                // when the sort changes. Compose rejects duplicate keys, so ids
                                // must be unique within the list. Every card gets myName as its
                                // author name and no profile.
                                items(visible, key = { it.id }) { post -> PostCard(post, bulletin, myName, { onOpen(post) }, { tribe = it }) }

                        }

                }

        }

}

/**
 * When selected, the pill uses the accent background, drops its hairline border and turns the icon
 * and label white. Otherwise it uses the glassStrong background with secondary-coloured icons.
 */
@Composable internal fun FilterChip(label: String, icon: ImageVector? = null, selected: Boolean = false, onClick: () -> Unit) {

        Row(

                Modifier.height(32.dp).clip(PillShape)

                        .background(if (selected) tokens.accent else tokens.glassStrong)

                        .border(1.dp, if (selected) Color.Transparent else tokens.hairline, PillShape)

                        .clickableNoRipple(onClick)

                        .padding(horizontal = 12.dp),

                verticalAlignment = Alignment.CenterVertically,

        ) {

                // The icon has no content description because the label beside it already says
                // what the chip does.
                if (icon != null) { Icon(icon, null, Modifier.size(14.dp), if (selected) Color.White else tokens.textSecondary); Spacer(Modifier.width(5.dp)) }

                Text(label, color = if (selected) Color.White else tokens.text, fontWeight = FontWeight.W500, style = MaterialTheme.typography.bodySmall)

        }

}

/** A map-precision pill like [FilterChip], with the cell width beneath its label when known. */
@Composable fun PrecisionChip(label: String, across: String?, selected: Boolean, onClick: () -> Unit) {

        // The selected and unselected colours match FilterChip. A second line appears only when
        // across is non-null.
        Column(

                Modifier.clip(InnerShape)

                        .background(if (selected) tokens.accent else tokens.glassStrong)

                        .border(1.dp, if (selected) Color.Transparent else tokens.hairline, InnerShape)

                        .clickableNoRipple(onClick)

                        .padding(horizontal = 12.dp, vertical = 6.dp),

        ) {

                Text(label, color = if (selected) Color.White else tokens.text, fontWeight = FontWeight.W500, style = MaterialTheme.typography.bodySmall)

                across?.let { Text(Copy.cellAcross(it), color = if (selected) Color.White else tokens.textSecondary, style = MaterialTheme.typography.labelSmall) }

        }

}

/**
 * The date uses the device's default locale and time zone and has no time of day, so all posts
 * from one day show the same stamp.
 */
fun stamp(unixMs: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(unixMs))

@Composable fun PostCard(post: Post, bulletin: BulletinBridge, authorName: String, onOpen: () -> Unit, onTribe: (String) -> Unit = {}, profile: Profile? = null) {

        // Was-here posts get a one-line pill and return early, so none of the full-card content
        // below is drawn for them.
        if (post.isWasHere) {

                Row(

                        Modifier.fillMaxWidth().clip(PillShape).background(tokens.glass)

                                .border(1.dp, tokens.hairline, PillShape)

                                .clickableNoRipple(onOpen).padding(horizontal = 16.dp, vertical = 10.dp),

                        verticalAlignment = Alignment.CenterVertically,

                ) {

                        Icon(Icons.Filled.Place, null, Modifier.size(15.dp), tokens.accent)

                        Spacer(Modifier.width(10.dp))

                        Column(Modifier.weight(1f)) {

                                // The text is capped at two lines to keep the pill compact. The
                                // place caption appears only when the post has a cell.
                                Text(post.text, color = tokens.text, maxLines = 2, style = MaterialTheme.typography.bodyMedium)

                                post.cell?.let { Caption(Copy.placeNamed(it)) }

                        }

                        Caption(stamp(post.sortKey))

                }

                return

        }

        Glass(Modifier.fillMaxWidth().clickableNoRipple(onOpen), padding = 16.dp) {

                Row(verticalAlignment = Alignment.CenterVertically) {

                        // The profile name is used unless it is null or empty, and then authorName
                        // is used instead.
                        val name = profile?.name?.takeIf { it.isNotEmpty() } ?: authorName

                        // The last argument is true only when the profile exists and its tribes
                        // contain Tribe.LIKELY_HUMAN_TAG; with no profile it is false.
                        Text(

                                Flag.name(profile?.country, name, profile?.tribes?.contains(Tribe.LIKELY_HUMAN_TAG) == true),

                                color = tokens.text, style = MaterialTheme.typography.titleMedium,

                        )

                        Spacer(Modifier.weight(1f))

                        // Edited posts get " Edited" added after their date.
                        Caption(stamp(post.sortKey) + if (post.wasEdited) " Edited" else "")

                }

                Spacer(Modifier.height(8.dp))

                // The Markdown body is capped at eight lines, and onOpen is the way to reach the
                // full post.
                Markdown(post.text, maxLines = 8)

                if (post.media.isNotEmpty()) {

                        Spacer(Modifier.height(10.dp))

                        // The file lookup and the fetch both use the media item together with the
                        // post's author. Progress is looked up by the media item's id alone.
                        MediaCarousel(post.media, { bulletin.file(it, post.author) }, { bulletin.progress[it.id] }, Modifier.fillMaxWidth()) { bulletin.fetch(it, post.author) }

                }

                Spacer(Modifier.height(10.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {

                        post.cell?.let { cell ->

                                Icon(Icons.Filled.Place, null, Modifier.size(13.dp), tokens.textSecondary); Spacer(Modifier.width(4.dp))

                                Caption(Copy.placeNamed(cell)); Spacer(Modifier.width(12.dp))

                        }

                        // This is the same reaction total that the MostReacted sort uses. The
                        // heart and number are shown only when the total is above zero.
                        val react = bulletin.reactions[post.id].orEmpty().sumOf { it.count }

                        if (react > 0) { Icon(Icons.Filled.Favorite, null, Modifier.size(13.dp), tokens.textSecondary); Spacer(Modifier.width(4.dp)); Caption(react.toString()) }

                        Spacer(Modifier.weight(1f))

                        // The weighted spacer before this caption pushes the audience summary to
                        // the right end of the row.
                        Caption(audienceSummary(post.audience))

                }

                if (post.tribes.isNotEmpty()) {

                        Spacer(Modifier.height(10.dp))

                        // Each tag is wrapped as Tribe.Chosen for display. Tapping it calls
                        // onTribe, which in BulletinScreen sets the tribe filter.
                        FlowRow(spacing = 6.dp) { post.tribes.forEach { t -> TribeBadge(Tribe.Chosen(t)) { onTribe(t) } } }

                }

        }

}
