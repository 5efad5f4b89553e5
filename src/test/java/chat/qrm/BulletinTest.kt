package chat.qrm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The bulletin: my posts, the compose sheet, post detail with reactions and comments, media,
 *  profiles' List/Map lens and the Map tab, against a second engine as the other author. */
@RunWith(RobolectricTestRunner::class)
class BulletinTest {
    @get:Rule(order = 0) val rig = RigRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private var app: ActivityController<MainActivity>? = null
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val client get() = app!!.get().client
    private val bulletin get() = client.bulletin
    private val here = doubleArrayOf(48.8566, 2.3522)
    private val cell = Geohash.encode(here[0], here[1], 5)

    @After fun close() {
        app?.pause()?.stop()?.destroy()
        MediaReveal.clear(); MediaReveal.alwaysBlurNsfw = false
    }

    private fun launch(vararg buddies: String) {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        buddies.forEach { BuddyStore.shared(context).add(it) }
        app = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup()
        settle()
    }

    private fun settle(ms: Long = 400) { Rig.idle(ms); ui.waitForIdle() }
    private fun node(text: String) = ui.onNodeWithText(text, substring = true)
    /** Waits for [text] to show: engine events arrive on the app's 200 ms poll. */
    private fun see(text: String) = until(text) {
        runCatching { ui.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /** Scrolls [text] into view where it sits in a scrolling list or sheet, then taps it. */
    private fun click(text: String) { ui.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick(); settle() }
    private fun tap(label: String) { ui.onNodeWithContentDescription(label).performClick(); settle() }
    private fun tab(t: Tab) { ui.onNode(hasText(t.label) and isSelectable()).performClick(); settle() }
    private fun type(placeholder: String, text: String) {
        ui.onNode(hasSetTextAction() and hasText(placeholder)).performTextInput(text); settle()
    }
    private fun gone(text: String) = assertTrue(ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty())
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) { assertTrue("no $what", System.currentTimeMillis() < end); settle(100) }
    }

    /** Opens a card from its padding, above the Markdown text (which takes its own taps). */
    private fun open(text: String) { see(text); node(text).performTouchInput { click(topCenter + Offset(0f, 8f)) }; settle() }

    private fun post(spec: PostSpec) = assertTrue(bulletin.post(spec)).also { Thread.sleep(3); settle() }

    private fun Peer.publish(spec: PostSpec): String {
        assertTrue(bridge.nativeBulletinPost(bridge.handle(), spec.toJson()))
        return await("bulletin_posted").getJSONObject("post").getString("id")
    }

    private fun Peer.profile(name: String, audience: Audience = Audience.Everyone, at: DoubleArray? = null, tribes: List<String> = emptyList()) =
        apply { bridge.nativeProfileSet(bridge.handle(), ProfileSpec(name, tribes, at != null, Precision.City, "FR", at, audience, emptyList(), true).toJson()) }

    /** Chats → the buddy → the chat header → View profile, as a user reaches a profile. */
    private fun openProfile(p: Peer) {
        click(Brand.mask(p.address)); click(Brand.mask(p.address)); click("View profile")
    }

    /** The profile's Map lens (the bottom bar's Map tab is the selectable one). */
    private fun lens() {
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(Copy.LENS_LIST))
        ui.onNode(hasText(Copy.LENS_MAP) and !isSelectable()).performClick(); settle()
    }

    private fun locate() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = here[0]; longitude = here[1]; time = System.currentTimeMillis()
        })
        client.requestLocation()
        until("a fix") { client.cell != null }
    }

    private fun photo(size: Int = 200_000) = File(context.cacheDir, "p${Random.nextInt()}").apply { writeBytes(Random.nextBytes(size)) }

    @Test fun myPostsListWithMarkdownMediaPlaceHeartsAudienceAndTribes() {
        launch()
        post(PostSpec("Hello **bold** world", listOf(MediaSpec(photo().path, MediaKind.Photo, false)),
            Audience.Everyone, listOf("dj"), here))
        tab(Tab.Bulletin)
        see("Hello bold world")
        see("Near $cell")
        see("Anyone")
        see("dj")
        see("Tap to reveal")
        // Another device reads the post and hearts it: the count shows on my card.
        val bob = Peer()
        val id = bulletin.mine.single().id
        assertTrue(bob.bridge.nativePostRead(bob.bridge.handle(), client.address, id, "Bob"))
        bob.bridge.nativeRoomReact(bob.bridge.handle(), "heart")
        until("the heart") { bulletin.reactions[id]?.single()?.count == 1 }
        ui.onNodeWithText("1").assertExists()
    }

    @Test fun searchSortMapAndTribeFiltersNarrowTheList() {
        launch()
        post(PostSpec("apples", tribes = listOf("fruit")))
        post(PostSpec("bananas", at = here))
        post(PostSpec("cherries"))
        tab(Tab.Bulletin)
        val list = ui.onNode(hasScrollToNodeAction())
        list.onChildAt(0).assert(hasText("cherries", substring = true))
        click("Newest")
        see("Oldest")
        list.performScrollToIndex(0).onChildAt(0).assert(hasText("apples", substring = true))
        type("Search Bulletin", "nan")
        see("bananas"); gone("apples")
        ui.onNode(hasSetTextAction()).performTextReplacement(""); settle()
        click("On map")
        see("bananas"); gone("cherries")
        click("On map")
        see("fruit"); ui.onAllNodesWithText("fruit").onFirst().performClick(); settle()
        see("apples"); gone("bananas")
        type("Search Bulletin", "zzz")
        see("No matches")
    }

    @Test fun newPostPublishesThroughTheComposeSheet() {
        launch()
        tab(Tab.Bulletin)
        see("Nothing here yet")
        tap("New post")
        see("Markdown is supported.")
        type("Write a post", "First light")
        click("Post")
        see("First light")
        gone("Markdown is supported.")
        assertEquals("First light", bulletin.mine.single().text)
    }

    @Test fun iWasHereIsCappedAndPinnedNearMyCell() {
        launch()
        locate()
        tab(Tab.Bulletin)
        tap("I was here")
        see("0 / 140")
        type("What happened here?", "x".repeat(141))
        see("0 / 140")
        type("What happened here?", "Lunch")
        see("5 / 140")
        click("Post")
        see("Lunch")
        see("Near $cell")
        assertEquals(PostKind.WasHere, bulletin.mine.single().kind)
    }

    @Test fun addedPhotosAreCopiedInAndPosted() {
        launch()
        tab(Tab.Bulletin)
        tap("New post")
        tap("Add photo")
        val bytes = Random.nextBytes(5000)
        val uri = Uri.parse("content://media/picker/0/1")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        val act = shadowOf(app!!.get())
        val pick = act.nextStartedActivityForResult.intent
        assertEquals("image/*", pick.type)
        act.receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        settle()
        type("Write a post", "With a photo")
        click("Post")
        val copied = File(context.filesDir, "outgoing").listFiles()!!.single()
        assertTrue(bytes.contentEquals(copied.readBytes()))
        val media = bulletin.mine.single().media.single()
        assertEquals(MediaKind.Photo to 5000L, media.kind to media.bytes)
        see("Tap to reveal")
    }

    @Test fun audienceRulesAndTribesAreChosenInTheSheet() {
        launch()
        tab(Tab.Bulletin)
        tap("New post")
        type("Write a post", "For some")
        // The editor's own "Add tribe" adds a rule; the sheet's adds a tribe to the post.
        ui.onAllNodesWithText("Add tribe").onLast().performScrollTo().performClick(); settle()
        type("Search or create a tribe", "Knitters")
        click("knitters")
        see(Copy.AUDIENCE_TRIBE_SOFT)
        ui.onAllNodesWithText("Add tribe").onFirst().performScrollTo().performClick(); settle()
        type("Search or create a tribe", "ir")
        click("irl")
        click("Post")
        val p = bulletin.mine.single()
        assertEquals(Audience.Rules(listOf(AudienceRule.Buddies, AudienceRule.Tribe("knitters"))), p.audience)
        assertEquals(listOf("irl"), p.tribes)
        see("2 rules")
        see("irl")
    }

    @Test fun mediaDownloadsIsCheckedAndRevealsOnTapNsfwTwice() {
        val bob = Peer().profile("Bob")
        bob.publish(PostSpec("Look", listOf(MediaSpec(photo().path, MediaKind.Photo, true)), Audience.Everyone))
        launch(bob.address)
        openProfile(bob)
        until("the download") { bulletin.files.isNotEmpty() }
        val f = bulletin.files.values.single()
        assertTrue(f.path.contains("qrm-media"))
        click("Marked NSFW. Tap again to reveal.")
        click("Reveal NSFW")
        see("NSFW"); gone("Reveal NSFW")
        // Always-blur hides it again.
        MediaReveal.alwaysBlurNsfw = true; settle()
        see("Always blur NSFW is on")
    }

    @Test fun openingAPostShowsAuthorPresenceReactionsAndComments() {
        val bob = Peer().profile("Bob")
        bob.publish(PostSpec("Bob's news", audience = Audience.Everyone))
        launch(bob.address)
        openProfile(bob)
        open("Bob's news")
        see("The author is online")
        see("No comments yet.")
        ui.onNodeWithContentDescription("Heart").assertExists()
        ui.onNode(hasSetTextAction() and hasText("Write a comment")).assertExists()
    }

    @Test fun reactionsCountOnTheButtons() {
        val bob = Peer().profile("Bob")
        val id = bob.publish(PostSpec("React to me", audience = Audience.Everyone))
        launch(bob.address)
        openProfile(bob)
        open("React to me")
        tap("Heart"); tap("Heart"); tap("Rose")
        until("two hearts") { bulletin.reactions[id]?.firstOrNull { it.kind == "heart" }?.count == 2 }
        ui.onNodeWithText("2").assertExists()
        repeat(3) { bob.await("room_reaction") }
    }

    @Test fun commentsAreWrittenEditedAndDeleted() {
        val bob = Peer().profile("Bob")
        val id = bob.publish(PostSpec("Talk here", audience = Audience.Everyone))
        launch(bob.address)
        openProfile(bob)
        open("Talk here")
        type("Write a comment", "nice")
        tap("Send")
        see("nice")
        assertTrue(bob.bridge.nativePostComment(bob.bridge.handle(), id, "thanks"))
        until("Bob's comment") { bulletin.comments[id]?.size == 2 }
        // Mine can be edited and deleted; Bob's, on Bob's post, can't be touched by me.
        assertEquals(1, ui.onAllNodesWithText("Edit").fetchSemanticsNodes().size)
        click("Edit")
        ui.onNode(hasSetTextAction()).performTextReplacement("nicer"); settle()
        tap("Send")
        until("the edit") { bulletin.comments[id]!!.any { it.text == "nicer" && it.wasEdited } }
        see("Edited")
        click("Delete")
        until("the delete") { bulletin.comments[id]!!.single().text == "thanks" }
        gone("nicer")
    }

    @Test fun onMyPostICanDeleteAnyComment() {
        val bob = Peer()
        launch()
        post(PostSpec("Mine", audience = Audience.Everyone))
        val id = bulletin.mine.single().id
        assertTrue(bob.bridge.nativePostRead(bob.bridge.handle(), client.address, id, "Bob"))
        assertTrue(bob.bridge.nativePostComment(bob.bridge.handle(), id, "from bob"))
        tab(Tab.Bulletin)
        open("Mine")
        see("from bob")
        click("Delete")
        until("the delete") { bulletin.comments[id].isNullOrEmpty() }
        bob.await("room_chat_deleted")
    }

    @Test fun editingMyPostReopensTheSheetAndMarksItEdited() {
        launch()
        post(PostSpec("Draft one"))
        tab(Tab.Bulletin)
        open("Draft one")
        click("Edit")
        see("Edit post")
        ui.onNode(hasSetTextAction() and hasText("Draft one")).performTextReplacement("Draft two"); settle()
        click("Save")
        until("the edit") { bulletin.mine.single().text == "Draft two" }
        // The open detail shows the saved post, and Edit starts from it.
        see("Draft two"); gone("Draft one")
        click("Edit")
        ui.onNode(hasSetTextAction() and hasText("Draft two")).assertExists()
        click("Cancel")
        tap("Back")
        see("Draft two")
        see("Edited")
    }

    @Test fun deletingMyPostClosesTheDetail() {
        launch()
        post(PostSpec("Short lived"))
        tab(Tab.Bulletin)
        open("Short lived")
        tap("Delete")
        see("Nothing here yet")
        assertTrue(bulletin.mine.isEmpty())
    }

    @Test fun aProfileListsItsPostsByListAndByMapAndLeadsToTheMap() {
        val bob = Peer().profile("Bob", at = here, tribes = listOf("dj"))
        bob.publish(PostSpec("Placed **at dawn**", audience = Audience.Everyone, at = here))
        bob.publish(PostSpec("Unplaced", audience = Audience.Everyone))
        launch(bob.address)
        openProfile(bob)
        see("dj")
        see("Placed"); see("Unplaced")
        lens()
        see("1 post"); gone("Unplaced"); see("Placed at dawn")
        see("City · 4.9 km across")
        click("View on map")
        see("Rooms appear by 5 km cell.")
    }

    @Test fun profileStateRowsTellRefusedOfflineEmptyAndNothingPlaced() {
        val bob = Peer().profile("Bob", audience = Audience.Rules(emptyList()))
        val ann = Peer().profile("Ann")
        val cid = Peer().apply { stop() }
        launch(bob.address, ann.address, cid.address)
        openProfile(bob)
        see(Copy.PROFILE_REFUSED)
        tap("Back"); tap("Back")
        openProfile(cid)
        see(Copy.PROFILE_OFFLINE)
        tap("Back"); tap("Back")
        openProfile(ann)
        see(Copy.PROFILE_NO_POSTS)
        lens()
        see(Copy.PROFILE_NO_PLACED)
    }

    @Test fun theMapTabShowsMyCellAndLeadsToRooms() {
        launch()
        tab(Tab.Map)
        see("Not located")
        locate()
        see(cell)
        click("Rooms near me")
        see("Join by code")
        tab(Tab.Map)
        click("Go live")
        see("Open a room")
    }

    @Test fun markdownDrawsBlocksAndOpensLinks() {
        launch()
        post(PostSpec("[site](https://example.org/a)\n# Title\n- one\n> quoted\n```\ncode\n```"))
        tab(Tab.Bulletin)
        listOf("Title", "one", "quoted", "code").forEach { see(it) }
        ui.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        ui.onNodeWithText("site", useUnmergedTree = true).performTouchInput { click(Offset(0f, centerY)) }
        assertEquals("https://example.org/a", shadowOf(app!!.get()).nextStartedActivity?.dataString)
    }

    @Test fun precisionChipsTellHowWideTheirCellIs() {
        launch()
        bulletin.setProfile(ProfileSpec("Ada", emptyList(), true, Precision.City, "US", here, Audience.BuddiesOnly, emptyList()))
        until("my profile") { bulletin.myProfile != null }
        tab(Tab.Me)
        see("Neighborhood · buddies only")
        see("490 ft across")
        see("3 mi across")
    }

    @Test fun aFailedPostShowsAProblem() {
        launch()
        tab(Tab.Bulletin)
        tap("New post")
        type("Write a post", "Into the void")
        client.stop()
        click("Post")
        see("The post could not be published.")
        click("OK")
        see("Markdown is supported.")
    }
}
