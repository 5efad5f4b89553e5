/*
 * Drives MainActivity end to end under Robolectric, with Peer engines playing the other members
 * and the Compose rule reading and pressing the screen. Every test starts from launch, which fixes
 * the screen size, grants mic and camera, can pass a link as an ACTION_VIEW intent, and waits
 * until the client has an address. The host, join and guest helpers then set up the usual starting
 * points on top of it. Because engine events arrive asynchronously, each check goes through until,
 * which idles the rig and polls for up to ten seconds. The rooms property reads the live
 * activity's client, so it only works after launch; the activity is torn down after each test.
 */
package chat.qrm

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.location.LocationManager
import android.net.Uri
import android.util.Rational
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Rooms: the Rooms tab, opening and joining, the room itself, its audio and video, the mini
 *  player, picture-in-picture and leaving, with a second engine as the other member. */
@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    /**
     * The lower order makes this rule wrap the Compose rule, so it is set up before the Compose
     * rule starts and torn down after it ends.
     */
    @get:Rule(order = 0) val rig = RigRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    /**
     * Left null until launch, so close does nothing for a test that fails before launching.
     */
    private var app: ActivityController<MainActivity>? = null
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val activity get() = app!!.get()
    private val rooms get() = activity.client.rooms

    @After fun close() {
        // Pause, stop and destroy are the lifecycle order the controller expects for tearing down.
        app?.pause()?.stop()?.destroy()
    }

    private fun launch(link: String? = null) {
        // A fixed phone size keeps the layout, and with it the order of toggles and tiles that
        // tests index into, the same on every run.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp")
        // Granted before the activity is built, so it finds mic and camera already allowed and
        // does not ask.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val intent = Intent(context, MainActivity::class.java)
        link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The client's address stays empty until the engine is up, and room actions need it.
        until { activity.client.address.isNotEmpty() }
    }

    /**
     * Each poll idles the rig for 50 ms before checking, and the wait fails after 10 seconds.
     */
    private fun until(check: () -> Boolean) = ui.waitUntil(10_000) { Rig.idle(50); check() }
    /**
     * A substring match, so text inside a longer line also counts.
     */
    private fun shows(text: String) = until { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * An exact match, unlike shows.
     */
    private fun gone(text: String) = until { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /** Clicks through the semantics, so no touch lands on a dialog that the click itself opens. */
    private fun click(text: String) = ui.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Matching on selectable picks the tab itself, not any other "Rooms" text on screen.
     */
    private fun rooms() = ui.onNode(hasText("Rooms") and isSelectable()).performClick()
    /**
     * A text field found by its placeholder, which the node's text still matches while the field
     * is empty.
     */
    private fun field(placeholder: String) = ui.onNode(hasSetTextAction() and hasText(placeholder))
    /**
     * The roster entry for that address, or null when the address is not in the roster.
     */
    private fun member(roster: JSONObject, address: String) =
        roster.getJSONArray("members").let { a -> (0 until a.length()).map(a::getJSONObject).firstOrNull { it.optString("address") == address } }

    /** Opens a room from the Rooms tab; its id. */
    private fun host(title: String): String {
        rooms()
        click("Open a room")
        // The title is typed into the field that shows the untitled placeholder.
        field(Copy.ROOM_UNTITLED).performTextInput(title)
        click(Copy.GO_LIVE)
        // Hosting is confirmed by the client before the hosting label is looked for.
        until { rooms.isHost }
        shows(Copy.ROOM_YOU_HOSTING)
        // The id comes from the client's room info, not from the screen.
        return rooms.info!!.roomId
    }

    /** Joins [ref] through the join sheet. */
    private fun join(ref: String) {
        rooms()
        click("Join by code")
        field(JoinCopy.PLACEHOLDER).performTextInput(ref)
        click("Join")
        // Joining returns only once the room is Live, so later steps act inside it.
        until { rooms.phase == RoomPhase.Live }
    }

    /** A peer in my room as "Bo", with the mic given to it from its chip when [mic]. */
    private fun guest(id: String, mic: Boolean = false) = Peer().also { peer ->
        peer.bridge.roomJoin(id, "Bo", false)
        // Waiting for Bo's chip first makes sure the toggle index below refers to Bo.
        shows("Bo")
        if (mic) {
            // My own chip comes first, with its two switches.
            ui.onAllNodes(isToggleable())[2].performClick()
            // The grant counts only once the peer itself sees it in a roster.
            peer.await("room_roster") { member(it, peer.address)?.optBoolean("granted") == true }
        }
    }

    @Test fun roomsNearMeAreListedOnceLocatedAndEntered() {
        val peer = Peer()
        // The peer opens the room in the precision-5 cell of the same coordinates later given as
        // my location, so both sides land in one cell.
        val cell = Geohash.encode(52.37, 4.89, 5)
        peer.bridge.roomOpen("Harbour", "chat", cell, null)
        launch()
        rooms()
        // Without location permission the tab asks for it instead of listing rooms.
        shows("Allow location to see rooms near you")
        // Permission and a last known network fix are set up after launch, so the button below is
        // what sets off the lookup.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            setLastKnownLocation(LocationManager.NETWORK_PROVIDER, android.location.Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = 52.37; longitude = 4.89; time = System.currentTimeMillis()
            })
        }
        click("Allow location")
        shows("Near $cell")
        // The client's cell comes from that fix.
        assertEquals(cell, activity.client.cell)
        click("Harbour")
        until { rooms.phase == RoomPhase.Live }
        shows(Copy.ROOM_LEAVE)
        // Two members means the peer sees me in its roster, not just my own screen saying Live.
        peer.await("room_roster") { it.getJSONArray("members").length() == 2 }
    }

    @Test fun anUnreachableGatewayIsAQuietState() {
        launch()
        // Set after launch and before the tab is opened, so the tab's first lookup goes to
        // loopback port 1.
        Gateway.BASE = "http://127.0.0.1:1"
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            // Only a latitude is set; the test needs just some fix to start the lookup.
            setLastKnownLocation(LocationManager.NETWORK_PROVIDER, android.location.Location("network").apply { latitude = 1.0 })
        }
        rooms()
        // The failed lookup shows the no-answer text rather than a Problem dialog.
        shows(JoinCopy.NO_ANSWER)
    }

    @Test fun openingARoomHostsItAndOthersCanJoin() {
        launch()
        val id = host("Night talk")
        val peer = Peer()
        peer.bridge.roomJoin(id, "Bo", false)
        // The join reply names me as host and carries the title typed into the sheet.
        val joined = peer.await("room_joined").getJSONObject("room")
        assertEquals(activity.client.address, joined.getString("host"))
        assertEquals("Night talk", joined.getString("title"))
        shows("Bo")
        // The room code control shows the join line.
        ui.onNodeWithContentDescription("Room code").performClick()
        shows(rooms.info!!.joinLine)
        // Afterwards the room is offered as an audience rule.
        click(Copy.ROOM_LEAVE)
        ui.onNode(hasText("Bulletin") and isSelectable()).performClick()
        ui.onNodeWithContentDescription("New post").performClick()
        // The add-room entry sits lower in the audience list, so it is scrolled into view before
        // the click.
        ui.onNodeWithText(Copy.AUDIENCE_ADD_ROOM).performScrollTo().performClick()
        shows("Night talk")
    }

    @Test fun joiningByNameOrId() {
        val peer = Peer()
        val id = peer.bridge.roomOpen("Harbour", "chat", null, null)!!
        launch()
        rooms()
        click("Join by code")
        val input = ui.onNode(hasSetTextAction())
        input.performTextInput("harbour")
        click("Join")
        // The peer opened its room without a reserved name, so looking the name up reports it as
        // not reserved.
        shows(JoinCopy.nameUnreserved("harbour"))
        // A one-letter name is refused before any lookup.
        input.performTextReplacement("x")
        click("Join")
        shows(JoinCopy.NAME_ILLEGAL)
        // With the resolver pointing at loopback port 1 a well-formed name gets no answer.
        RoomNames.BASE = "http://127.0.0.1:1"
        input.performTextReplacement("harbour")
        click("Join")
        shows(JoinCopy.NO_ANSWER)
        // The raw id joins even while the resolver has no answer, so ids do not go through name
        // lookup.
        input.performTextReplacement(id)
        click("Join")
        until { rooms.phase == RoomPhase.Live }
        shows("Harbour")
    }

    @Test fun aRoomLinkOpensTheJoinSheetAndJoins() {
        val peer = Peer()
        val id = peer.bridge.roomOpen("Harbour", "chat", null, null)!!
        // The link is the peer's address with a room query, which opens the join sheet already
        // filled in.
        launch("${peer.address}?room=$id")
        click("Join")
        until { rooms.phase == RoomPhase.Live }
        // The host recorded for the room is the peer that opened it.
        assertEquals(peer.address, rooms.info!!.host)
        // Recreated, as on a rotation, the activity does not act on the handled link again.
        app!!.recreate()
        Rig.idle()
        assertTrue(ui.onAllNodesWithText("Join a room").fetchSemanticsNodes().isEmpty())
    }

    @Test fun anUnknownRoomIsAProblem() {
        launch()
        rooms()
        click("Join by code")
        // Twenty-two letters count as a room id, so a join is tried and the failure comes from the
        // room not existing.
        field(JoinCopy.PLACEHOLDER).performTextInput("A".repeat(22))
        click("Join")
        shows("That room is not open.")
        click("OK")
        gone("That room is not open.")
        // Dismissing the problem leaves the client Idle, back on the Rooms tab.
        assertEquals(RoomPhase.Idle, rooms.phase)
        shows("Join by code")
    }

    @Test fun rosterChatAndGifts() {
        launch()
        val peer = guest(host("Talk"))
        // The first text-entry node is the roster search.
        val search = ui.onAllNodes(hasSetTextAction())[0]
        search.performTextInput("0z") // matches no nick and no address: base58 has no "0"
        shows(Copy.ROOM_HERE_NO_MATCH)
        // With nobody shown, the chat lines sit right under the search.
        peer.bridge.roomChat("hi all")
        shows("hi all")
        field("Message").performTextInput("welcome")
        ui.onNodeWithContentDescription("Send").performClick()
        // Waiting on the peer's own event shows the message reached the other engine.
        peer.await("room_chat") { it.optString("text") == "welcome" }
        peer.bridge.roomGift("rose", 2)
        // A gift event becomes a line with sender, kind and amount, e.g. rose and 2 give "Bo ·
        // Rose × 2".
        shows("Bo · Rose × 2")
        // Tips are off in this build, so no gift is offered.
        assertTrue(ui.onAllNodesWithText("Rose").fetchSemanticsNodes().isEmpty())
    }

    @Test fun handsGrantsAndFocus() {
        launch()
        val peer = guest(host("Talk"))
        peer.bridge.roomHand(true)
        // The peer's raised hand reaches my screen.
        shows(Copy.ROOM_HAND_RAISED)
        // Index 2 is Bo's mic switch; my own two switches come first.
        ui.onAllNodes(isToggleable())[2].performClick()
        peer.await("room_roster") { member(it, peer.address)?.optBoolean("granted") == true }
        // Index 3 is Bo's video switch, next to the mic one.
        ui.onAllNodes(isToggleable())[3].performClick()
        peer.await("room_roster") { member(it, peer.address)?.optBoolean("video") == true }
        // Bo is on the stage now; a tap on the tile focuses it, a second one lets go.
        ui.onNode(hasText("Bo") and hasClickAction()).performClick()
        // Focus is read from the session, the state the stage layout follows.
        until { activity.session.focused == peer.address }
        ui.onNode(hasText("Bo") and hasClickAction()).performClick()
        until { activity.session.focused == null }
    }

    @Test fun onlyBuddyContentHidesStrangersLines() {
        launch()
        val stranger = guest(host("Talk"))
        stranger.bridge.roomChat("from a stranger")
        shows("from a stranger")
        // Bo is not a buddy, so turning the setting on hides his line already on screen without a
        // rejoin.
        BuddyStore.shared(context).onlyBuddyContent(true)
        gone("from a stranger")
    }

    @Test fun roomAudioGoesBothWays() {
        launch()
        // The mic is given to Bo first, so the peer's audio is taken into the room.
        val peer = guest(host("Talk"), mic = true)
        // One frame of 960 samples at a constant 16000.
        val loud = ShortArray(960) { 16_000 }
        repeat(25) { peer.bridge.roomAudioPush(loud, loud.size) }
        // A level above 0.3 shows the pushed frames reached my side.
        until { rooms.level > 0.3f }
        val heard = ShortArray(960)
        // A positive count means the peer could pull audio sent from my side.
        until { peer.bridge.roomAudioPull(heard, heard.size) > 0 }
    }

    @Test fun roomVideoReachesTheStageAndTheCameraIsTried() {
        val peer = Peer()
        val id = peer.bridge.roomOpen("Cam", "chat", null, null)!!
        launch()
        join(id)
        val h = peer.bridge.handle()
        peer.bridge.nativeRoomCamera(h, true)
        // The push is retried inside the wait, since it returns true only once the frame is taken,
        // and the source must show up in the session's receiver.
        until { peer.bridge.nativeRoomVideoPush(h, ByteArray(64) { 1 }, 64, true) && "" in activity.session.receiver.sources }
        // Walks the whole view tree and gathers every TextureView, since the video tiles are plain
        // Android views inside the Compose layout.
        fun views(v: View = activity.window.decorView): List<TextureView> = listOfNotNull(v as? TextureView) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        until { views().isNotEmpty() }
        // Bo on camera too: the large cell shows whom I focus, the host first, then Bo.
        val bo = Peer().apply { bridge.roomJoin(id, "Bo", false) }
        // The host grants Bo, and then Bo's camera is turned on.
        peer.bridge.roomGrant(bo.address, true)
        val bh = bo.bridge.handle()
        bo.bridge.nativeRoomCamera(bh, true)
        // Two texture views means both senders are on the stage.
        until { bo.bridge.nativeRoomVideoPush(bh, ByteArray(64) { 1 }, 64, true) && views().size == 2 }
        // The widest view is the large cell.
        fun large() = views().maxBy { it.width }
        activity.session.focused = peer.address
        // Waiting for idle lets the layout follow the new focus before the large view is taken.
        ui.waitForIdle()
        val host = large()
        activity.session.focused = bo.address
        // The identity check shows the large cell moved to another view rather than only being
        // redrawn.
        until { views().size == 2 && large() !== host }
        // Off the screen, a view lets its decoder, Surface and SurfaceTexture go.
        large().surfaceTextureListener!!.run {
            onSurfaceTextureAvailable(SurfaceTexture(0), 1, 1)
            assertTrue(onSurfaceTextureDestroyed(SurfaceTexture(0)))
        }
        // My camera: the encoder has no input surface under Robolectric, which the room reports.
        ui.onNodeWithText(Copy.ROOM_LEAVE).performClick()
        // The camera is asked for before hosting, so the new room tries to start it.
        activity.session.wantCamera(true)
        host("On camera")
        shows(Copy.VIDEO_ENCODER_FAILED)
    }

    @Test fun theMiniPlayerCollapsesExpandsRaisesTheHandAndLeaves() {
        val peer = Peer()
        val id = peer.bridge.roomOpen("Harbour", "chat", null, null)!!
        launch()
        join(id)
        // Collapsing turns the room into the mini player and brings back the tabs underneath.
        ui.onNodeWithContentDescription("Collapse").performClick()
        shows("Join by code")
        // Outside of a grant, the mini player's microphone button raises the hand, which the
        // peer's roster then shows.
        ui.onNodeWithContentDescription("Microphone").performClick()
        peer.await("room_roster") { member(it, activity.client.address)?.optBoolean("hand") == true }
        ui.onNodeWithContentDescription("Expand").performClick()
        shows(Copy.ROOM_LEAVE)
        ui.onNodeWithContentDescription("Collapse").performClick()
        // Leaving from the mini player drops me from the peer's roster as well.
        ui.onNodeWithContentDescription("Leave room").performClick()
        until { rooms.phase == RoomPhase.Idle }
        peer.await("room_roster") { it.getJSONArray("members").length() == 1 }
        // Joining the room I am in again gets no answer; collapsed, that join gives way to the tabs.
        join(id)
        ui.onNodeWithContentDescription("Collapse").performClick()
        click("Join by code")
        field(JoinCopy.PLACEHOLDER).performTextInput(id)
        click("Join")
        // The rejoin waits on finding the host, as no answer comes.
        shows(Copy.ROOM_FINDING_HOST)
        ui.onNodeWithContentDescription("Collapse").performClick()
        shows("Join by code")
    }

    @Test fun pictureInPictureShowsTheStageAlone() {
        launch()
        // Auto-enter is off while no room is open.
        assertFalse(activity.session.pipParams().isAutoEnterEnabled)
        host("Talk")
        val params = activity.session.pipParams()
        assertTrue(params.isAutoEnterEnabled)
        // The ratio comes from the video tier's width and height.
        assertEquals(Rational(RoomVideoTier.width, RoomVideoTier.height), params.aspectRatio)
        activity.onPictureInPictureModeChanged(true, Configuration())
        // In picture-in-picture the room controls disappear and only the stage remains.
        gone(Copy.ROOM_LEAVE)
        assertEquals(RoomPresentation.SystemPip, activity.session.presentation)
        activity.onPictureInPictureModeChanged(false, Configuration())
        // Leaving picture-in-picture brings the full room screen back.
        shows(Copy.ROOM_LEAVE)
    }

    @Test fun leavingTellsTheEngineAndTheHostLeavingEndsTheRoom() {
        val peer = Peer()
        val id = peer.bridge.roomOpen("Harbour", "chat", null, null)!!
        launch()
        join(id)
        click(Copy.ROOM_LEAVE)
        shows("Join by code")
        // The peer's roster going back to one member shows the engine was told of my leaving, not
        // just the screen.
        peer.await("room_roster") { it.getJSONArray("members").length() == 1 }
        join(id)
        // The peer is the host, so its leaving ends the room for me and returns me to Idle.
        peer.bridge.roomLeave()
        until { rooms.phase == RoomPhase.Idle }
        shows("Join by code")
    }
}
