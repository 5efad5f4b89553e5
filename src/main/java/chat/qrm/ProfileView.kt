package chat.qrm

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** A bulletin author's page: identity and badges, their place on the map,
 *  their wall, then their posts. Everything renders from what's cached;
 *  the fetch only tops it up. */
@Composable
fun ProfileScreen(
    address: String, bulletin: BulletinBridge, myAddress: String,
    online: Boolean, active: Boolean, onBack: () -> Unit,
    onOpenPost: (Post) -> Unit, onViewOnMap: (String) -> Unit,
) {
    var lens by remember { mutableStateOf(BulletinLens.List) }
    val id = address
    // Your own address reads your local profile, posts and wall; anyone else reads the cached
    // maps, which are empty until the fetch fills them.
    val profile: Profile? = if (id == myAddress) bulletin.myProfile else bulletin.profiles[id]
    val posts = if (id == myAddress) bulletin.mine.toList() else bulletin.posts[id].orEmpty()
    val wall = if (id == myAddress) bulletin.myWall.toList() else bulletin.walls[id].orEmpty()
    val load = bulletin.state[id]

    // Keyed on the address, so opening another profile fetches again. Your own profile, posts and
    // wall are never fetched here; only the badge records are ensured.
    LaunchedEffect(id) {
        if (id != myAddress) { bulletin.profile(id); bulletin.list(id); bulletin.wall(id) }
        Reserved.ensure(id); ProofOfLife.ensure(id)
    }

    // Verified and likely-human badges come from Reserved and ProofOfLife,
    // followed by the author's own tribes.
    val verifiedName = Reserved.record(id)
    val human = ProofOfLife.records[id]

    // verifiedName and human are keys so the badges are rebuilt when Reserved or ProofOfLife
    // records arrive after the first render.
    val badges = remember(profile, id, verifiedName, human) {
        buildList {
            if (Reserved.record(id) != null) add("verified")
            if (ProofOfLife.isLikelyHuman(id)) add("likely human")
            addAll(profile?.tribes.orEmpty())
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // With no profile or a blank name, the masked address is shown instead, in
                // monospace.
                val name = profile?.let {
                    Flag.name(it.country, it.name.takeIf { n -> n.isNotBlank() } ?: Brand.mask(id),
                        "likely human" in it.tribes)
                } ?: Brand.mask(id)
                Text(name, color = tokens.text,
                    fontFamily = if (profile?.name.isNullOrBlank()) FontFamily.Monospace else null,
                    style = MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PresenceDot(online, active = active, size = 8.dp)
                    Spacer(Modifier.width(6.dp))
                    Caption(if (online) "Online" else "Offline")
                }
            }
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 140.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Badges row, shown when there are badges or the author is online.
            if (badges.isNotEmpty() || online) item("tribes") { TribesItem(badges, active) }

            // The map line shows only when the author has a cell and chose to
            // show it on the map.
            if (profile != null) {
                // A cell is dropped when showOnMap is false, so no map line appears.
                val cell = profile.cell?.takeIf { profile.showOnMap }
                if (cell != null) item("map") { MapItem(tokens, onViewOnMap, cell, profile) }
            }

            // The author's wall, when it has anything on it.
            if (wall.isNotEmpty()) item("wall") { WallItem(wall, bulletin, id) }

            // The lens is always shown, even offline.
            item("lens") { LensItem(lens, onLens = { lens = it }) }

            when {
                // Load state wins over the offline and empty checks. Failed and the offline case
                // share the "offline" key, but the when emits at most one of them.
                load is BulletinBridge.Load.Loading -> {
                    item("loading") { LoadingItem() }
                }
                load is BulletinBridge.Load.Failed -> {
                    item("offline") { OfflineItem() }
                }
                load is BulletinBridge.Load.Refused -> {
                    item("refused") { RefusedItem() }
                }
                // Someone else, offline, with nothing cached.
                !online && posts.isEmpty() && id != myAddress -> {
                    item("offline") { OfflineItem() }
                }
                posts.isEmpty() -> item("empty") { EmptyItem(true) }
            }
            // List/Map pivot over the posts we have. Map groups posts by cell;
            // posts without a cell are left out.
            if (lens == BulletinLens.Map) {
                // The !! holds because of the filter. Each cell appears once after groupBy, so it
                // is a unique item key.
                val grouped = posts.filter { it.cell != null }.groupBy { it.cell!! }.toList()
                if (grouped.isEmpty()) item("no-placed") { NoPlacedItem() }
                else items(grouped, key = { it.first }) { (cell, group) ->
                    CellGroupItem(cell, group, tokens, onOpenPost)
                }
            } else {
                // Post ids must be unique in this list, because LazyColumn rejects duplicate keys.
                // Cached posts still show below a Loading or Failed row.
                items(posts, key = { it.id }) { post ->
                    PostItem(post, profile, bulletin, onOpenPost, id)
                }
            }
        }
    }
}

/** The badges line of a profile page; [live] adds "live now". */
@Composable
fun TribesItem(badges: List<String>, live: Boolean) {
    Glass(Modifier.fillMaxWidth(), padding = 16.dp) { TribeBadges(tags = badges, live = live) }
}

/** Where the author shows on the map, how precisely, and a way there. */
@Composable
fun MapItem(tokens: Tokens, onViewOnMap: (String) -> Unit, cell: String, profile: Profile) {
    Glass(Modifier.fillMaxWidth(), padding = 16.dp) {
        Text(Copy.placeNamed(cell), color = tokens.text, style = MaterialTheme.typography.titleMedium)
        Caption(listOfNotNull(Copy.precisionLabel(profile.precision),
            Distance.cellAcross(profile.precision, profile.country)?.let(Copy::cellAcross)).joinToString(" · "))
        Spacer(Modifier.height(10.dp))
        PillButton(Copy.VIEW_ON_MAP, { onViewOnMap(cell) })
    }
}

/** The List / Map switch over an author's posts. */
@Composable
fun LensItem(lens: BulletinLens, onLens: (BulletinLens) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(Copy.LENS_LIST, selected = lens == BulletinLens.List) { onLens(BulletinLens.List) }
        FilterChip(Copy.LENS_MAP, selected = lens == BulletinLens.Map) { onLens(BulletinLens.Map) }
    }
}

/** The Map lens: one card per cell with its posts; a tap opens the post. */
@Composable
fun CellGroupItem(cell: String, posts: List<Post>, tokens: Tokens, onOpen: (Post) -> Unit) {
    Glass(Modifier.fillMaxWidth(), padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Copy.placeNamed(cell), Modifier.weight(1f), color = tokens.text, style = MaterialTheme.typography.titleMedium)
            Caption(Copy.postCount(posts.size))
        }
        posts.forEach { post ->
            Spacer(Modifier.height(8.dp))
            Markdown(post.text, Modifier.fillMaxWidth().clickableNoRipple { onOpen(post) }, maxLines = 2)
        }
    }
}

/** One post on a profile page, named by the profile or else the masked address. */
@Composable
fun PostItem(post: Post, profile: Profile?, bulletin: BulletinBridge, onOpen: (Post) -> Unit, address: String) =
    PostCard(post, bulletin, Brand.mask(address), { onOpen(post) }, profile = profile)

@Composable
private fun StateRow(text: String, busy: Boolean = false) {
    Glass(Modifier.fillMaxWidth(), padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(16.dp), color = tokens.accent, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
            }
            Caption(text)
        }
    }
}

@Composable fun LoadingItem() = StateRow(Copy.PROFILE_LOADING, busy = true)

@Composable fun OfflineItem() = StateRow(Copy.PROFILE_OFFLINE)

@Composable fun RefusedItem() = StateRow(Copy.PROFILE_REFUSED)

/** "No live posts", on a card when [framed]. */
@Composable fun EmptyItem(framed: Boolean) = if (framed) StateRow(Copy.PROFILE_NO_POSTS) else Caption(Copy.PROFILE_NO_POSTS)

@Composable fun NoPlacedItem() = StateRow(Copy.PROFILE_NO_PLACED)
