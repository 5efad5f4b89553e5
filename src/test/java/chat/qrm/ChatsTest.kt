/*
 * Drives the real MainActivity through Robolectric and the Compose test rule, while each Peer runs
 * a second engine that plays the other device by sending, watching, tapping and awaiting events.
 * launch seeds the shared BuddyStore and builds the activity, so it must run before anything reads
 * client. settle, until, open, say, me and toggle move the screen and the poll loop forward, and
 * notifications and vibrated read back what the shadows recorded. The activity controller in app
 * is the only state the helpers share, and close tears it down after each test.
 */
package chat.qrm

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVibrator
import qrm.services.Services

/** Chats: the list, a chat, requests, taps, presence, adding and scanning buddies, demo, the
 *  background switches and wake push, each against a second engine as the other device. */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    /**
     * The lower order makes RigRule the outer rule, so it is set up before the Compose rule and
     * torn down after it.
     */
    @get:Rule(order = 0) val rig = RigRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    /**
     * Stays null until launch runs; close uses safe calls, so a test that fails before launching
     * does not throw a second time in teardown.
     */
    private var app: ActivityController<MainActivity>? = null
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read afresh from the running activity on each use; calling it before launch throws on the
     * null controller.
     */
    private val client get() = app!!.get().client

    /**
     * Walks the activity through pause, stop and destroy in lifecycle order.
     */
    @After fun close() { app?.pause()?.stop()?.destroy() }

    /** Starts the app with [buddies] in its list, notifications and the camera allowed. */
    private fun launch(vararg buddies: String) {
        // Granted before the activity is built, so the app finds both permissions from its first
        // frame.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        // Added through the shared store before setup, so the chats list starts out with these
        // addresses.
        buddies.forEach { BuddyStore.shared(context).add(it) }
        // setup takes the activity through create, start and resume until it is visible.
        app = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup()
        settle()
    }

    /** A second device that has the app as its buddy, so its sends arrive as messages. */
    private fun Peer.befriend() = apply { bridge.watch(client.address); settle() }

    /** Lets effects start, the poll loop run for [ms] and the screen catch up. */
    private fun settle(ms: Long = 400) { ui.waitForIdle(); Rig.idle(ms); ui.waitForIdle() }

    /**
     * Polls check and settles 100 ms between tries, failing with "no <what>" once 5 seconds of
     * wall-clock time have passed.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) { assertTrue("no $what", System.currentTimeMillis() < end); settle(100) }
    }

    /** Opens a chat through its row's click action: a row low in the list may sit under the bottom bar. */
    private fun open(address: String) { ui.onNodeWithText(Brand.mask(address)).performSemanticsAction(SemanticsActions.OnClick); settle() }

    /**
     * The settle after typing lets the Send button react to the new text. There is no settle after
     * the click, so a caller can still catch the "Sending" state before the poll loop reports
     * back.
     */
    private fun say(text: String) {
        ui.onNode(hasSetTextAction()).performTextInput(text)
        settle()
        ui.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * The tab is matched as a selectable node, which keeps it apart from any other text that
     * carries the same label. Scrolling the Me list to the label brings the row on screen for the
     * caller.
     */
    private fun me(label: String) {
        ui.onNode(hasText(Tab.Me.label) and isSelectable()).performClick()
        settle()
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
    }

    /** Flips the switch beside [label] on the Me tab. */
    private fun toggle(label: String) {
        // Switches carry no text of their own, so this picks the toggleable node whose vertical
        // centre is closest to the label's centre and clicks it by its semantics id.
        me(label)
        val y = ui.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
        val id = ui.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }.id
        ui.onNode(SemanticsMatcher("switch of $label") { it.id == id }).performClick()
        settle()
    }

    /**
     * Each posted notification becomes "title: text", the form the presence test checks against.
     */
    private fun notifications(): List<String> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.map {
            "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }

    /**
     * Total milliseconds the default vibrator has been run, as the shadow counts them;
     * ShadowVibrator.reset sets it back to zero.
     */
    private fun vibrated(): Long =
        shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds

    @Test fun chatsListOnlineFirstWithLastMessageAndTimeAndRequests() {
        // A peer stopped right away gives an address that never comes online, so its row shows
        // "Offline".
        val gone = Peer().apply { stop() }.address
        val bob = Peer()
        // The name is published with a public audience, so the app's profile fetch can read it.
        bob.bridge.nativeProfileSet(bob.bridge.handle(), """{"name":"Juniper Vale","audience":["public"]}""")
        launch(gone, bob.address)
        client.bulletin.profile(bob.address)
        bob.befriend().bridge.send(client.address, "hello there")
        // This peer is not in the list, so its message arrives as a request rather than in a chat.
        Peer().bridge.send(client.address, "let me in")
        settle()
        // Bob is listed by the name he publishes.
        val y = { name: String -> ui.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y }
        // A smaller y means higher on screen, so the online buddy's row must sit above the offline
        // one.
        assertTrue("online first", y("Juniper Vale") < y(Brand.mask(gone)))
        ui.onNodeWithText("hello there").assertIsDisplayed()
        // The row's stamp is built by ChatThread.listStamp from the time of the last message, the
        // same way the list builds it.
        ui.onNodeWithText(ChatThread.listStamp(client.messages(bob.address).last().at)).assertIsDisplayed()
        ui.onNodeWithText("Offline").assertIsDisplayed()
        // A new row above the first visible one stays above it, as a list keyed by item does.
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("let me in"))
        ui.onNodeWithText("let me in").assertIsDisplayed()
        ui.onNodeWithText("Accept").assertIsDisplayed()
        ui.onNodeWithText("Ignore").performClick()
        settle()
        ui.onNodeWithText("let me in").assertDoesNotExist()
        assertTrue(client.requests.isEmpty())
    }

    @Test fun sendShowsSendingThenDeliveredWaitingOrNotDelivered() {
        val bob = Peer()
        val deaf = Peer() // neither has the app as a buddy nor takes requests
        val taker = Peer().apply { bridge.acceptUnknown(true) } // a stranger who takes requests
        val gone = Peer()
        launch(bob.address, deaf.address, taker.address, gone.address)
        bob.befriend()
        open(bob.address)
        say("hi bob")
        // Checked straight after say, before any settle, while the send is still in flight.
        ui.onNodeWithText("Sending").assertIsDisplayed()
        settle()
        ui.onNodeWithText("Delivered").assertIsDisplayed()
        // await blocks until bob's engine reports an event of that type and returns it as JSON.
        assertEquals("hi bob", bob.await("message").getString("body"))

        // Back to the list, and into the chat with [to].
        val chat = { to: String -> ui.onNodeWithContentDescription("Back").performClick(); settle(); open(to) }
        chat(deaf.address)
        say("anyone?")
        settle()
        ui.onNodeWithText("Not delivered. They were offline.").assertIsDisplayed()

        // A stranger holds it as a request until they accept the app.
        chat(taker.address)
        say("it's me")
        settle()
        ui.onNodeWithText("Waiting for them to accept you").assertIsDisplayed()
        assertEquals("it's me", taker.await("request").getString("body"))
        // Once taker watches the app, the held request is delivered and the status under the
        // bubble changes.
        taker.bridge.watch(client.address)
        settle()
        ui.onNodeWithText("Delivered").assertIsDisplayed()

        // Nothing is held for a device that has just gone down.
        chat(gone.address)
        gone.stop()
        client.send(gone.address, "still there?") // before the app hears that it went down
        settle()
        ui.onNodeWithText("Not delivered. They were offline.").assertIsDisplayed()
    }

    @Test fun receivingAndPresenceShowNotifyAndMarkOnline() {
        val bob = Peer()
        launch(bob.address)
        bob.befriend()
        open(bob.address)
        ui.onNodeWithText("Online").assertIsDisplayed()
        bob.bridge.stop()
        settle()
        // onFirst, because the text can match more than one node.
        ui.onAllNodesWithText("Buddy offline").onFirst().assertIsDisplayed()
        assertEquals(false, client.presence[bob.address])

        bob.bridge.start(DEFAULT_RELAY)
        bob.befriend().bridge.send(client.address, "back again")
        settle()
        ui.onNodeWithText("back again").assertIsDisplayed()
        ui.onNodeWithText("Online").assertIsDisplayed()
        val name = Brand.mask(bob.address)
        // No profile is published, so both notification titles are the masked address. The list is
        // printed if the check fails.
        assertTrue(notifications().toString(), notifications().containsAll(listOf("$name: is online", "$name: back again")))
    }

    @Test fun aMentionIsPickedWithAtAndShownAsTheirName() {
        val bob = Peer()
        bob.bridge.nativeProfileSet(bob.bridge.handle(), """{"name":"Bobby","mentionable":true,"audience":["public"]}""")
        launch(bob.address)
        bob.befriend()
        open(bob.address)
        client.bulletin.profile(bob.address)
        settle()
        // Typing "@Bo" offers the matching buddy; onLast clicks the last node that reads "Bobby".
        ui.onNode(hasSetTextAction()).performTextInput("hey @Bo")
        ui.onAllNodesWithText("Bobby").onLast().performClick()
        ui.onNodeWithContentDescription("Send").performClick()
        settle()
        ui.onNodeWithText("hey @Bobby", substring = true).assertIsDisplayed()
        // The screen shows the name, but the body that goes over the wire carries the full
        // address.
        assertEquals("hey @${bob.address}", bob.await("message").getString("body"))
    }

    @Test fun aLinkInABubbleOpens() {
        val bob = Peer()
        launch(bob.address)
        bob.befriend().bridge.send(client.address, "https://example.org/x")
        settle()
        open(bob.address)
        // The click lands 2 px from the left edge, inside the link's first characters, where the
        // "url" annotation applies.
        ui.onNodeWithText("https://example.org/x").performTouchInput { click(Offset(2f, centerY)) }
        assertEquals("https://example.org/x", shadowOf(app!!.get()).nextStartedActivity.dataString)
    }

    @Test fun tapsVibrateBothWaysAndReachTheBuddy() {
        val bob = Peer()
        launch(bob.address)
        bob.befriend().bridge.send(client.address, "ping")
        settle()
        open(bob.address)
        // A long press is no tap.
        ui.onRoot().performTouchInput { longClick(Offset(centerX, height * 0.4f)) }
        settle()
        assertEquals(0L, vibrated())
        ui.onRoot().performTouchInput { click(Offset(centerX, height * 0.4f)) }
        settle()
        val tap = bob.await("tap")
        // y comes back as a fraction of the height, so 0.4 is expected within 0.1.
        assertEquals(0.4, tap.getDouble("y"), 0.1)
        // The buzz lasts 20 ms plus 40 ms times the force; a force of 0.5 would give 40 ms.
        assertEquals((20 + 40 * tap.getDouble("force")).toLong(), vibrated())

        // Their tap buzzes and pulses their last bubble, caught mid-swell with the clock held.
        ShadowVibrator.reset()
        val width = { ui.onNodeWithText("ping").fetchSemanticsNode().boundsInRoot.width }
        val before = width()
        // With auto-advance off, the Compose clock moves only when told, so the pulse can be
        // sampled 100 ms in.
        ui.mainClock.autoAdvance = false
        bob.bridge.tap(client.address, 0.5f, 0.5f, 0.25f)
        Rig.idle()
        ui.mainClock.advanceTimeBy(100)
        assertTrue("their bubble pulses", width() > before)
        ui.mainClock.autoAdvance = true
        settle()
        // Once the clock runs again and the animation settles, the bubble is back to its width,
        // within half a pixel.
        assertEquals(before, width(), 0.5f)
        // This tap was sent with 0.25 as its last argument, and 20 + 40 × 0.25 gives the 30 ms
        // expected.
        assertEquals(30L, vibrated())
    }

    @Test fun acceptingARequestMovesItsMessagesIntoTheChatAndWatchesThem() {
        launch()
        val carol = Peer()
        carol.bridge.send(client.address, "knock knock")
        settle()
        ui.onNodeWithText("Accept").performClick()
        settle()
        // "tie" confirms the accept; afterwards carol must be the store's only buddy, since launch
        // added none.
        ui.onNodeWithText("tie").performClick()
        settle()
        assertEquals(listOf(carol.address), BuddyStore.shared(context).buddies.map { it.address })
        assertEquals(listOf("knock knock"), client.messages(carol.address).map { it.body })
        assertTrue(client.requests.isEmpty())
        // Watched now: the next message arrives in the chat, not as a request.
        carol.bridge.send(client.address, "thanks")
        settle()
        assertEquals("thanks", client.messages(carol.address).last().body)
        ui.onNodeWithText("thanks").assertIsDisplayed()
    }

    @Test fun addingABuddyByHandChecksTheAddress() {
        val bob = Peer()
        launch()
        me("Add buddy manually")
        ui.onNodeWithText("Add buddy manually").performClick()
        settle()
        val field = ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextInput("qrm://nope")
        ui.onNodeWithText("tie").assertIsNotEnabled()
        field.performTextReplacement(bob.address)
        ui.onNodeWithText("tie").assertIsEnabled().performClick()
        ui.onNode(hasText(Tab.Chats.label) and isSelectable()).performClick()
        settle()
        ui.onNodeWithText(Brand.mask(bob.address)).assertIsDisplayed()
        // true presence shows that the client watches the new buddy as soon as it is added.
        assertEquals(true, client.presence[bob.address])
    }

    /** Shows [code] to the camera of the open scanner, as one NV21 preview frame. */
    private fun show(code: String) {
        // A depth-first walk of the view tree, returning the first ScanView it meets.
        fun find(v: View): ScanView? = v as? ScanView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = find(app!!.get().window.decorView)!!
        // Calling surfaceCreated with the shadow's fake holder is what lets the view get its
        // camera, so camera is non-null on the next line.
        view.surfaceCreated(shadowOf(view).fakeSurfaceHolder)
        val camera = view.camera!!
        val size = camera.parameters.previewSize
        // The code is drawn as a square whose side is the preview height, so it fits inside the
        // frame.
        val bits = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.height, size.height)
        // An NV21 frame has width × height luma bytes followed by half as many chroma bytes; 0x80
        // keeps the chroma neutral. A 640 by 480 preview would give 460,800 bytes.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 0x80.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Only the luma plane is written: black where the code has a set bit inside the left
            // square, white everywhere else.
            frame[y * size.width + x] = if (x < size.height && bits[x, y]) 0 else 0xff.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        settle()
    }

    @Test fun scanningABuddyOrARoomCode() {
        val bob = Peer()
        launch()
        ui.onNodeWithContentDescription("Scan").performClick()
        settle()
        show(bob.address)
        // A scanned buddy address opens "Retie a peer" and shows the full address there.
        ui.onNodeWithText("Retie a peer").assertIsDisplayed()
        ui.onNodeWithText(bob.address).assertIsDisplayed()
        ui.onNodeWithText("cancel").performClick()

        ui.onNodeWithContentDescription("Scan").performClick()
        settle()
        // A join link with a room parameter opens "Join a room" instead.
        show("qrm://join?room=abc123")
        ui.onNodeWithText("Join a room").assertIsDisplayed()
    }

    @Test fun theBuddySheetShowsTheCodeOpensTheProfileAndRemoves() {
        val bob = Peer()
        bob.bridge.nativeProfileSet(bob.bridge.handle(), """{"name":"Bobby","audience":["public"]}""")
        launch(bob.address)
        open(bob.address)
        ui.onNodeWithText(Brand.mask(bob.address)).performClick()
        settle()
        // The sheet shows a node whose content description is bob's full address.
        ui.onNodeWithContentDescription(bob.address).assertExists()
        ui.onNodeWithText("View profile").performClick()
        settle()
        ui.onNodeWithText("Bobby").assertIsDisplayed()
        ui.onNodeWithContentDescription("Back").performClick()
        settle()

        // The chat is headed by the name that the profile showed.
        ui.onNodeWithText("Bobby").performClick()
        settle()
        ui.onNodeWithText("Remove").performClick()
        settle()
        ui.onNodeWithText("No buddies yet").assertIsDisplayed()
        // Removing the buddy also drops its entry from presence, not just its row.
        assertFalse(bob.address in client.presence)
    }

    @Test fun demoModeSimulatesABuddyThatAnswers() {
        launch()
        toggle("Demo mode")
        ui.onNode(hasText(Tab.Chats.label) and isSelectable()).performClick()
        settle()
        ui.onNodeWithText(Demo.BUDDY_NAME).performClick()
        settle()
        say("hello")
        // After 500 ms the sent line is delivered. The reply from Demo.reply only shows after the
        // further 1,000 ms settle.
        settle(500)
        // The canned thread's "Delivered", and now the one under what was sent.
        ui.onAllNodesWithText("Delivered").assertCountEquals(2)
        settle(1_000)
        ui.onNodeWithText(Demo.reply("hello")).assertIsDisplayed()
    }

    @Test fun turningRequestsOffDropsStrangers() {
        launch()
        toggle("Accept requests")
        val stranger = Peer()
        stranger.bridge.send(client.address, "hello?")
        // Waiting for the stranger's own "undelivered" event means the app has already handled the
        // message before requests is checked.
        stranger.await("undelivered")
        settle()
        assertTrue(client.requests.isEmpty())
    }

    @Test fun stayingOnlineRunsAQuietForegroundService() {
        launch()
        toggle("Stay online in background")
        val started = shadowOf(context).nextStartedService
        assertEquals(OnlineService::class.java.name, started.component!!.className)
        // The service is built from the intent the app started and run through one start command,
        // so its foreground notification can be read.
        val service = Robolectric.buildService(OnlineService::class.java, started).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(note.channelId)
        // The foreground notification's channel must have low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        toggle("Stay online in background")
        // Flipping the switch back must stop the same service class.
        assertEquals(OnlineService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
    }

    /** Knocks at the wake worker with [secret], as a contact's engine does; the worker's answer. */
    private fun knock(secret: String) = (URL(WakePush.API + "/push/wake").openConnection() as HttpURLConnection).run {
        // POSTs a JSON body {"secret": ...} to the wake endpoint and returns the HTTP status code.
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write(JSONObject().put("secret", secret).toString().toByteArray()) }
        responseCode
    }

    @Test fun wakePushRegistersKnocksAndStartsTheClient() {
        val bob = Peer()
        // Enabled before bob befriends the app, so the watch carries his wake secret.
        bob.bridge.wakeEnable(true) // bob hands his wake secret to those he watches
        launch(bob.address)
        bob.befriend()
        toggle(Copy.WAKE_PUSH)
        // Waits until the service records a registration for the app's address with exactly one
        // slot.
        until("registration") { Services.registrations[client.address]?.optJSONArray("slots")?.length() == 1 }
        // The secret that the app handed bob: his engine knocks with it.
        val secret = bob.bridge.wakeSecret(client.address)!!

        bob.stop()
        settle()
        // bob is down, so this send makes the app's engine knock at bob's wake endpoint.
        client.send(bob.address, "wake up")
        until("knock") { Services.knocks.isNotEmpty() }

        // An unknown secret gets 404; the known one gets 200 even with the client stopped.
        assertEquals(404, knock("a secret nobody handed out"))
        client.stop()
        assertEquals(200, knock(secret))
        // A 200 knock leads to WakeService being started.
        until("the push") { shadowOf(context).peekNextStartedService() != null }
        val push = shadowOf(context).nextStartedService
        assertEquals(WakeService::class.java.name, push.component!!.className)
        // Running that service's start command must bring the client back up and online.
        Robolectric.buildService(WakeService::class.java, push).create().startCommand(0, 1)
        assertTrue(client.isRunning)
        settle()
        assertEquals(LinkState.Online, client.link)
    }
}
