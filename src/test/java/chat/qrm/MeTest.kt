/*
 * Drives MainActivity's Me tab and profile screens under Robolectric and checks that what the
 * screen does reaches the client, the bulletin, BuddyStore and the relay. The rig rule resets
 * singletons and services first, and the empty compose rule then finds the nodes of whatever
 * activity launch builds. Helpers locate nodes by text, act through semantics actions, and call
 * settle so that Compose, the engine's threads and the main looper catch up before the next
 * assertion. Peer objects stand for other devices: fetchedBy asks one for my profile over the
 * network and waits for its profile_fetched event.
 */
package chat.qrm

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The Me tab and the profile screens, as MainActivity shows them, against the engine and HTTP stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MeTest {
    /**
     * Order 0 puts the rig outside the compose rule, so its reset runs before any activity exists
     * and again after the activity is gone.
     */
    @get:Rule(order = 0) val rig = RigRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    /**
     * Stays null until launch runs; activity, client and bulletin go through !! and throw if a
     * test reads them earlier.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()
    private val client get() = activity.client
    private val bulletin get() = client.bulletin

    @After fun close() {
        // The safe calls skip teardown for a test that never launched; otherwise the activity
        // leaves in lifecycle order: pause, stop, destroy.
        controller?.pause()?.stop()?.destroy()
        // This static flag is not among the singletons the rig's reset clears, and the toggles
        // test turns it on, so it is put back here before the next test in the same sandbox.
        MediaReveal.alwaysBlurNsfw = false
    }

    /** Lets the screen recompose (and start its effects), the engine's events arrive, and the screen show them. */
    private fun settle(ms: Long = 600) { ui.waitForIdle(); Rig.idle(ms); ui.waitForIdle() }

    /** Runs the app until [done], for at most five seconds. */
    private fun until(done: () -> Boolean) {
        // The deadline is wall-clock time, while each pass advances the looper by 100 ms of its
        // own clock; when time runs out, check throws with "timed out".
        val end = System.currentTimeMillis() + 5_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; settle(100) }
    }

    private fun app() = ApplicationProvider.getApplicationContext<Application>()

    /** Starts the app with [buddies] on its list and opens [tab]. */
    private fun launch(vararg buddies: String, tab: Tab = Tab.Me) {
        // The buddies are stored before the activity is built, so the first screen already lists
        // them.
        buddies.forEach(BuddyStore.shared(app())::add)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // Matching on selectable as well as the label picks the tab itself, not the same word
        // elsewhere on screen.
        ui.onNode(hasText(tab.label) and isSelectable()).performClick()
        settle()
    }

    /** Scrolls the Me list to [text] and returns its (first) node. */
    private fun show(text: String): SemanticsNodeInteraction {
        // The first node that can scroll to a child is the one scrolled; performScrollToNode fails
        // the test if no child has the text.
        ui.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        return ui.onAllNodesWithText(text).onFirst()
    }

    /** Clicks [text] in the Me list through its click action (the bottom bar may cover its place). */
    private fun tap(text: String) { show(text).performSemanticsAction(SemanticsActions.OnClick); settle() }

    /**
     * Walks up parents to the root: two nodes share a root only when they sit in the same window,
     * which onTop and flip compare.
     */
    private fun SemanticsNode.top(): SemanticsNode = parent?.top() ?: this

    /** The first node [m] matches on a sheet or dialog: outside the window that holds the tabs. */
    private fun onTop(m: SemanticsMatcher): SemanticsNodeInteraction {
        // The Me tab lives in the main window, so its root id identifies that window.
        val main = ui.onNode(hasText(Tab.Me.label) and isSelectable()).fetchSemanticsNode().top().id
        val all = ui.onAllNodes(m)
        // If every match is in the main window, indexOfFirst gives -1 and the indexed lookup fails
        // the test.
        return all[all.fetchSemanticsNodes().indexOfFirst { it.top().id != main }]
    }

    private fun tapTop(text: String) {
        // Leaving out text fields matters after typing: once "jazz" is typed into the sheet's
        // field, the field also has that text, and only the suggestion should be clicked.
        onTop(hasText(text) and !hasSetTextAction()).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Clicks the switch level with [title] in the same window ([inList]: scrolled to in the Me list). */
    private fun flip(title: String, inList: Boolean = true) {
        val t = (if (inList) show(title) else onTop(hasText(title))).fetchSemanticsNode()
        val switches = ui.onAllNodes(isToggleable())
        val all = switches.fetchSemanticsNodes()
        // Among the switches in the title's window, the nearest by vertical centre is clicked:
        // with the title at y=400 and switches at 380 and 520, distances are 20 and 120, so the
        // first one wins.
        switches[all.indices.filter { all[it].top().id == t.top().id }
            .minBy { abs(all[it].boundsInRoot.center.y - t.boundsInRoot.center.y) }].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Types into the first text field of the Me list, or of the sheet or dialog when [top]. */
    private fun type(text: String, top: Boolean = false) {
        (if (top) onTop(hasSetTextAction()) else ui.onAllNodes(hasSetTextAction()).onFirst()).performTextInput(text)
        settle()
    }

    /**
     * The native call's return value is ignored; the answer arrives as a profile_fetched event,
     * and optJSONObject gives null when that event carries no profile, as it does for a stranger
     * in the audience test.
     */
    private fun fetchedBy(peer: Peer) = peer.bridge.nativeProfileGet(peer.bridge.handle(), client.address)
        .let { peer.await("profile_fetched").optJSONObject("profile") }

    /** Answers the activity's last request for a result with [uri]. */
    private fun answer(uri: Uri): Intent {
        // Taking the next started intent removes it from the shadow's queue, so each call answers
        // one request.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // Replies RESULT_OK with the uri as data, the way a picker or document creator would.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        settle()
        return asked
    }

    @Test fun myLiveCardShowsAndCopiesMyAddress() {
        launch()
        ui.onNodeWithText(Brand.mask(client.address)).assertIsDisplayed()
        tap("Copy my address")
        // The activity's clipboard service holds whatever the copy action put there.
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(client.address, clip.getItemAt(0).text.toString())
        // The client is stopped outside the UI; settle lets the card notice that the address is
        // gone.
        client.stop()
        settle()
        ui.onNodeWithText("Go online to get your qrm:// address.").assertIsDisplayed()
        ui.onNodeWithText("Copy my address").assertIsNotEnabled()
    }

    @Test fun goLiveWithTheCameraOpensTheOpenRoomSheet() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        launch()
        ui.onNodeWithContentDescription("Camera").performSemanticsAction(SemanticsActions.OnClick)
        // Giving the client a cell makes me located, so a room with no cell can only come from the
        // map switch being off.
        client.cell = "u09tv"
        tap("Go live")
        ui.onNodeWithText("Open a room").assertIsDisplayed()
        assertTrue(activity.session.cameraWanted)
        // Show on map is off, so the room opens unlisted, though I am located.
        tapTop("Go live")
        assertNull(client.rooms.info!!.cell)
    }

    @Test fun nameAndFlagAreSavedAndPublished() {
        val peer = Peer()
        launch(peer.address)
        show("Display name")
        type("Ada")
        // The white flag opens the country picker; "Franc" filters it and France is chosen in the
        // sheet.
        tap("🏳")
        type("Franc", top = true)
        tapTop("France")
        show("🇫🇷").assertIsDisplayed()
        tap("Save")
        assertEquals("Ada", BuddyStore.shared(activity).myName)
        assertEquals("FR", bulletin.myProfile?.country)
        // The peer's fetch shows the profile was published over the network, not only saved on
        // this device.
        val got = fetchedBy(peer)!!
        assertEquals("Ada", got.getString("name"))
        assertEquals("FR", got.getString("country"))
    }

    @Test fun tribesAreAddedRemovedAndClaimedOnSave() {
        launch()
        for (tag in listOf("jazz", "chess")) {
            tap("Add tribe")
            type(tag, top = true)
            tapTop(tag)
        }
        // Tapping a tribe that is already added removes it, leaving only chess to save and claim.
        tap("jazz")
        ui.onAllNodesWithText("jazz").assertCountEquals(0)
        tap("Save")
        assertEquals(listOf("chess"), bulletin.myProfile?.tribes)
        // The relay's own store shows the tribe claims were sent on Save.
        assertEquals(listOf("chess"), qrm.engine.Relay.store(client.address).claims)
        // No signed record can exist here, so no earned badge shows.
        ui.onAllNodesWithText("verified").assertCountEquals(0)
    }

    @Test fun showOnMapAsksForLocationPublishesThePinAndOffRemovesIt() {
        val context = app()
        // Notifications were allowed at the start, so that ask is answered.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The location shadow gets GPS switched on and one fix at the given coordinates, for the
        // app to read once permission is granted.
        val places = shadowOf(context.getSystemService(LocationManager::class.java))
        places.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        places.simulateLocation(
            android.location.Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.8566; longitude = 2.3522; time = 1 },
        )
        launch()
        flip("Show on map")
        // Not yet allowed: the switch asks, and the answer requests the location.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Robolectric does not answer permission requests, so the grant is delivered to the
        // activity by hand.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle()
        assertNotNull(client.fix)
        tap("City")
        tap("Save")
        val pinned = bulletin.myProfile!!
        assertTrue(pinned.showOnMap)
        assertEquals(Precision.City, pinned.precision)
        // A city pin is the five-character geohash of the simulated fix.
        assertEquals(Geohash.encode(48.8566, 2.3522, 5), pinned.cell)
        assertTrue(bulletin.onMap)
        // Switching the map off saves at once, without Save, and clears both the cell and the map
        // listing.
        flip("Show on map")
        assertFalse(bulletin.myProfile!!.showOnMap)
        assertNull(bulletin.myProfile!!.cell)
        assertFalse(bulletin.onMap)
    }

    @Test fun mentionsAndDiscoverableEachSaveTheWholeProfile() {
        launch()
        show("Display name")
        type("Ada")
        // The switch saves the whole profile, so the typed but unsaved name is published along
        // with mentions.
        flip("Allow mentions")
        assertTrue(bulletin.myProfile!!.mentionable)
        assertEquals("Ada", bulletin.myProfile!!.name)
        flip("Discoverable")
        assertTrue(bulletin.myProfile!!.discoverable)
        assertTrue(bulletin.myProfile!!.mentionable)
    }

    @Test fun theAudienceDecidesWhoSeesMyProfile() {
        val stranger = Peer()
        launch()
        // With the default audience, a stranger's fetch comes back without a profile.
        tap("Save")
        assertNull(fetchedBy(stranger))
        flip("Anyone")
        tap("Save")
        assertEquals(client.address, fetchedBy(stranger)!!.getString("address"))
    }

    @Test fun thePhotoWallAddsEditsAndRemovesPhotos() {
        launch()
        tap("Photo Wall")
        ui.onNodeWithContentDescription("Add photo").performClick()
        settle()
        val pic = Uri.parse("content://photos/1")
        // The registered stream serves 64 bytes as the picked photo.
        shadowOf(activity.contentResolver).registerInputStream(pic, ByteArrayInputStream(ByteArray(64) { it.toByte() }))
        answer(pic)
        // Typing "Sunset" after the over-long text leaves exactly "Sunset", which shows the
        // over-long input did not stay in the field.
        type("x".repeat(Wall.MAX_CAPTION + 1), top = true)
        type("Sunset", top = true)
        flip("Mark NSFW", inList = false)
        tapTop("Save")
        val photo = bulletin.myWall.single()
        assertEquals("Sunset", photo.caption)
        assertTrue(photo.media.nsfw)
        // 52 matches Wall.MAX, as the full-wall test shows.
        onTop(hasText("1 of 52 photos")).assertIsDisplayed()
        // An NSFW tile takes two taps to reveal; then a tap edits it.
        tapTop("Marked NSFW. Tap again to reveal.")
        tapTop("Reveal NSFW")
        // Clicking the tile's "Buddies" text must open a sheet with a text field, which the next
        // line fills.
        onTop(hasText("Buddies")).performClick()
        settle()
        onTop(hasSetTextAction()).performTextReplacement("Dusk")
        tapTop("Save")
        assertEquals("Dusk", bulletin.myWall.single().caption)
        onTop(hasText("Buddies")).performClick()
        settle()
        tapTop("Remove")
        assertTrue(bulletin.myWall.isEmpty())
    }

    @Test fun aFullWallTakesNoMorePhotos() {
        launch()
        val pic = File.createTempFile("wall", null).apply { writeBytes(ByteArray(64)) }
        // The wall is filled through the bulletin, not the UI, with the same file each time.
        repeat(Wall.MAX) { bulletin.addWallPhoto(WallPhotoSpec(pic.path, false, "", Audience.Everyone)) }
        tap("Photo Wall")
        onTop(hasText("52 of 52 photos")).assertIsDisplayed()
        ui.onNodeWithContentDescription("Add photo").assertIsNotEnabled()
    }

    @Test fun reservingANameEndsUnavailableWithNoPlayStore() {
        launch()
        show("Display name")
        type("Ada")
        tap("Reserve Ada")
        // The sheet's button enables only later, so the assertion is retried until it stops
        // throwing.
        until { runCatching { onTop(hasText("Reserve a name")).assertIsEnabled() }.isSuccess }
        tapTop("Reserve a name")
        // Robolectric has no Play Store, so billing ends as unavailable and no reservation record
        // appears.
        ui.onNodeWithText("Billing is unavailable.").assertIsDisplayed()
        assertNull(Reserved.record(client.address))
    }

    @Test fun proofOfLifeIsRefusedRenewsWhenLapsedAndIsRemoved() {
        launch()
        tap("Set up")
        // outcome becomes set once the attempt ends; here it ends in failure.
        until { ProofOfLife.outcome != null }
        show("Proof of Life failed.").assertIsDisplayed()
        show("Not set up").assertIsDisplayed()
        assertFalse(ProofOfLife.isLikelyHuman(client.address))
        // This device registered once: the flag is adopted when the address comes back.
        activity.getSharedPreferences("qrm-life", 0).edit().putBoolean("registered:${client.address}", true).commit()
        client.stop()
        settle()
        // The restarted client gets the same address, so the registered flag is adopted and the
        // lapsed record offers renewal.
        client.start(DEFAULT_RELAY, emptyList())
        settle()
        tap("Expired · tap to renew")
        until { ProofOfLife.outcome == ProofOfLife.Outcome.Failed }
        tap("Remove")
        show("Not set up").assertIsDisplayed()
        assertFalse(ProofOfLife.registered)
    }

    @Test fun onlyBuddyContentPersistsAndRevokesStrangersGrantsAsHost() {
        val stranger = Peer()
        launch()
        client.rooms.open("Jam", "chat", null)
        // The stranger joins my room through its own bridge, using the id from my room info.
        stranger.bridge.roomJoin(client.rooms.info!!.roomId, "Bo", false)
        until { client.rooms.roster.any { it.address == stranger.address } }
        client.rooms.grant(stranger.address, true)
        until { client.rooms.roster.single { it.address == stranger.address }.granted }
        // As host, turning this on takes back grants from anyone who is not a buddy, here the
        // stranger.
        flip("Only show content from my buddies")
        until { !client.rooms.roster.single { it.address == stranger.address }.granted }
        // A fresh BuddyStore reads storage, so the setting was persisted and not only held in
        // memory.
        assertTrue(BuddyStore(activity).onlyBuddyContent)
    }

    @Test fun addBuddyManuallyOpensTheDialog() {
        launch()
        tap("Add buddy manually")
        ui.onNodeWithText("Retie a peer").assertIsDisplayed()
    }

    @Test fun backupWritesMyIdentityToTheChosenDocument() {
        launch()
        tap("Backup address")
        val doc = Uri.parse("content://documents/1")
        val out = ByteArrayOutputStream().also { shadowOf(activity.contentResolver).registerOutputStream(doc, it) }
        // The document request suggests this file name to the user.
        assertEquals("sidewalk-address.key", answer(doc).getStringExtra(Intent.EXTRA_TITLE))
        // The document receives exactly the bridge's exported identity.
        assertEquals(client.bridge.exportIdentity(), out.toString())
        show("Your address key was saved.").assertIsDisplayed()
    }

    @Test fun advancedTakesMeOfflineAndOnlineThroughTheRelayField() {
        launch()
        tap("Advanced")
        tap("Go offline")
        assertFalse(client.isRunning)
        // The last text field is the relay field; an address it cannot reach leaves the client
        // offline with a Problem dialog.
        ui.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("/ip4/nowhere")
        tap("Go online")
        ui.onNodeWithText("Problem").assertIsDisplayed()
        tapTop("OK")
        ui.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(DEFAULT_RELAY)
        tap("Go online")
        assertTrue(client.isRunning)
    }

    @Test fun theTogglesSetRequestsStayOnlineWakeBlurAndDemo() {
        launch()
        flip("Accept requests")
        // The switch changes both the running client and the stored setting.
        assertFalse(client.acceptUnknown)
        assertFalse(BuddyStore(activity).acceptUnknown)
        flip("Stay online in background")
        assertTrue(BuddyStore(activity).stayOnline)
        // Staying online starts OnlineService; the application shadow records which service was
        // started.
        assertEquals(OnlineService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
        flip("Wake for messages")
        assertTrue(WakePush.enabled(activity))
        flip("Always blur NSFW")
        assertTrue(MediaReveal.alwaysBlurNsfw)
        flip("Demo mode")
        assertTrue(client.isDemo)
        // Demo mode also adds the demo buddy to the stored list.
        assertTrue(BuddyStore(activity).buddies.any { it.address == Demo.buddy.address })
    }

    @Test fun myOwnProfileOpensFromMyRoomWithMyNameAndLiveBadge() {
        // Only the microphone is granted, so the room opens without a camera.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        show("Display name")
        type("Ada")
        tap("Save")
        tap("Go live")
        tapTop("Go live")
        // Clicks the hosting banner, then Collapse, each settled, after which my saved name and
        // the live badge must show.
        for (it in listOf(hasText("You are hosting"), hasContentDescription("Collapse"))) {
            ui.onNode(it).performSemanticsAction(SemanticsActions.OnClick)
            settle()
        }
        ui.onNodeWithText("Ada").assertIsDisplayed()
        ui.onNodeWithText("live now").assertIsDisplayed()
    }

    @Test fun anotherPersonsProfileShowsTheirNameFlagBadgesPlaceWallAndPosts() {
        val bo = Peer()
        val h = bo.bridge.handle()
        // Bo publishes a profile with country DE, a jazz tribe and a city pin, plus a wall photo
        // and a post, all through its own bridge.
        bo.bridge.nativeProfileSet(h, ProfileSpec("Bo", listOf("jazz"), true, Precision.City, "DE",
            doubleArrayOf(52.52, 13.405), Audience.Everyone, Index.nodes).toJson())
        val pic = File.createTempFile("wall", null).apply { writeBytes(ByteArray(64)) }
        bo.bridge.nativeWallAdd(h, WallPhotoSpec(pic.path, false, "", Audience.Everyone).toJson())
        bo.bridge.nativeBulletinPost(h, PostSpec("Hello from Bo", audience = Audience.Everyone).toJson())
        launch(bo.address, tab = Tab.Chats)
        // The masked address is clicked twice, settling after each, before View profile is
        // offered.
        repeat(2) { ui.onNodeWithText(Brand.mask(bo.address)).performClick(); settle() }
        ui.onNodeWithText("View profile").performClick()
        settle()
        ui.onNodeWithText(Flag.name("DE", "Bo")).assertIsDisplayed()
        ui.onNodeWithText("Online").assertIsDisplayed()
        ui.onNodeWithText("jazz").assertIsDisplayed()
        // The place shown is named from the five-character cell of Bo's coordinates.
        ui.onNodeWithText(Copy.placeNamed(Geohash.encode(52.52, 13.405, 5))).assertIsDisplayed()
        ui.onNodeWithText(Copy.WALL_TITLE).assertIsDisplayed()
        // Scrolling fails the test unless Bo's post is in the list, so this line is the check for
        // it.
        ui.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Hello from Bo"))
    }
}
