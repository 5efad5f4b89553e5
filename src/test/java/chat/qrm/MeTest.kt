package chat.qrm

import android.content.ClipboardManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import kotlin.math.abs

/** The Me tab, as MainActivity shows it, against the engine and HTTP stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MeTest {
    @get:Rule(order = 0) val rig = RigRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private var app: ActivityController<MainActivity>? = null
    private val activity get() = app!!.get()
    private val client get() = activity.client
    private val bulletin get() = client.bulletin

    @After fun close() { app?.pause()?.stop()?.destroy() }

    private fun settle(ms: Long = 600) { Rig.idle(ms); ui.waitForIdle() }

    /** Starts the app (with [buddies] already added) and opens the Me tab. */
    private fun me(vararg buddies: String) {
        val store = BuddyStore.shared(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        buddies.forEach(store::add)
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        ui.onNode(hasText(Tab.Me.label) and isSelectable()).performClick()
        settle()
    }

    /** Scrolls the Me list to [text] and returns its node. */
    private fun show(text: String): SemanticsNodeInteraction {
        ui.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        return ui.onNodeWithText(text)
    }

    private fun tap(text: String) { show(text).performClick(); settle() }

    /** The switch on the row titled [title]: the one level with it. */
    private fun flip(title: String) {
        val y = show(title).fetchSemanticsNode().boundsInRoot.center.y
        val switches = ui.onAllNodes(isToggleable())
        val all = switches.fetchSemanticsNodes()
        switches[all.indices.minBy { abs(all[it].boundsInRoot.center.y - y) }].performClick()
        settle()
    }

    private fun type(text: String) { ui.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text); settle() }

    @Test fun myLiveCardShowsAndCopiesMyAddress() {
        me()
        ui.onNodeWithText(Brand.mask(client.address)).assertIsDisplayed()
        tap("Copy my address")
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(client.address, clip.getItemAt(0).text.toString())
        client.stop()
        settle()
        ui.onNodeWithText("Go online to get your qrm:// address.").assertIsDisplayed()
        ui.onNodeWithText("Copy my address").assertIsNotEnabled()
    }

    @Test fun goLiveWithTheCameraOpensTheOpenRoomSheet() {
        me()
        ui.onNodeWithContentDescription("Camera").performClick()
        tap("Go live")
        ui.onNodeWithText("Open a room").assertIsDisplayed()
        assertTrue(activity.session.cameraWanted)
    }

    @Test fun nameAndFlagAreSavedAndPublished() {
        val peer = Peer()
        me(peer.address)
        show("Display name")
        type("Ada")
        tap("🏳")
        ui.onNodeWithText("Choose a flag").assertIsDisplayed()
        type("Franc")
        ui.onNodeWithText("France").performClick()
        settle()
        tap("Save")
        assertEquals("Ada", BuddyStore.shared(activity).myName)
        assertEquals("FR", bulletin.myProfile?.country)
        peer.bridge.nativeProfileGet(peer.bridge.handle(), client.address)
        val got = peer.await("profile_fetched").getJSONObject("profile")
        assertEquals("Ada", got.getString("name"))
        assertEquals("FR", got.getString("country"))
    }
}
