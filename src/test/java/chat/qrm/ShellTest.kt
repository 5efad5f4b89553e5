/*
 * Launches MainActivity and checks the shell: the first tab and the header's link dot, switching
 * tabs, incoming links, the Problem dialog from each of three sources, the info sheet and back
 * navigation through the detail screens. Launch builds and sets up the activity, optionally with
 * an ACTION_VIEW link, and then settles. Settle idles the rig and then waits for Compose, and it
 * follows each step that changes the screen before anything is checked. The tab and linkDot
 * matchers find a tab by its label plus selectability and the dot by its state description.
 */
package chat.qrm

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The shell: start, tabs, links, Problem dialogs, the info sheet and the detail screens. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * The lower order makes this rule wrap the Compose rule, so it is set up before the Compose
     * rule starts and torn down after it ends.
     */
    @get:Rule(order = 0) val rig = RigRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private var app: ActivityController<MainActivity>? = null

    /**
     * Null when a test never launched, in which case there is nothing to tear down.
     */
    @After fun close() { app?.pause()?.stop()?.destroy() }

    private fun launch(link: String? = null): MainActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return app!!.get()
    }

    /**
     * 400 ms by default; longer transitions pass a larger value.
     */
    private fun settle(ms: Long = 400) { Rig.idle(ms); ui.waitForIdle() }

    private fun tab(t: Tab) = ui.onNode(hasText(t.label) and isSelectable())
    private fun linkDot(state: String) =
        ui.onNode(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, state))

    @Test fun startsOnChatsWithTheBottomBarAndTheLinkDotLights() {
        launch()
        ui.onNodeWithText("No buddies yet").assertIsDisplayed()
        tab(Tab.Chats).assertIsSelected()
        // Every entry of Tab has a visible bar item.
        Tab.entries.forEach { tab(it).assertIsDisplayed() }
        // The engine reports `reachable` once started; the header dot follows the client's link.
        linkDot("Online").assertIsDisplayed()
    }

    @Test fun eachTabShowsItsScreenAndIsHighlighted() {
        launch()
        // A Kotlin map keeps insertion order, so the tabs are visited as listed and Chats comes
        // last, checking a return to the start from another tab.
        val shows = mapOf(
            Tab.Map to "Rooms appear by 5 km cell.",
            Tab.Rooms to "Join by code",
            Tab.Bulletin to "Posts disappear when their authors go offline.",
            Tab.Me to "Copy my address",
            Tab.Chats to "No buddies yet",
        )
        shows.forEach { (t, text) ->
            tab(t).performClick()
            settle()
            tab(t).assertIsSelected()
            ui.onNodeWithText(text).assertIsDisplayed()
        }
    }

    @Test fun linksOpenTheAddBuddyDialogOrTheJoinSheet() {
        val buddy = Peer().address
        // A peer's address as the link opens the add-buddy dialog with that address shown.
        launch(buddy)
        ui.onNodeWithText("Retie a peer").assertIsDisplayed()
        ui.onNodeWithText(buddy).assertIsDisplayed()
        ui.onNodeWithText("cancel").performClick()

        val room = "qrm://join?room=abc123"
        // A second link delivered to the running activity switches to Rooms and opens the join
        // sheet with the link shown.
        app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(room)))
        settle()
        tab(Tab.Rooms).assertIsSelected()
        ui.onNodeWithText("Join a room").assertIsDisplayed()
        ui.onNodeWithText(room).assertIsDisplayed()
    }

    @Test fun problemDialogsShowAndClear() {
        val activity = launch()
        val client = activity.client
        // Three setters on three different objects, each expected to raise the same dialog and
        // clear it on OK.
        listOf<(String?) -> Unit>({ client.problem = it }, { client.rooms.problem = it }, { client.bulletin.problem = it })
            .forEach { set ->
                set("The relay went away.")
                settle()
                ui.onNodeWithText("Problem").assertIsDisplayed()
                ui.onNodeWithText("The relay went away.").assertIsDisplayed()
                ui.onNodeWithText("OK").performClick()
                settle()
                ui.onNodeWithText("Problem").assertDoesNotExist()
            }
    }

    @Test fun theInfoSheetOpensFromTheChatsHeaderAndFromMe() {
        launch()
        linkDot("Online").performClick()
        settle()
        ui.onNodeWithText("Your Device").assertIsDisplayed()
        // Used so the press does not throw if back would close the activity.
        Espresso.pressBackUnconditionally()
        // The longer wait lets the sheet finish closing before its absence is checked.
        settle(1000)
        ui.onNodeWithText("Your Device").assertDoesNotExist()

        tab(Tab.Me).performClick()
        settle()
        // The entry sits below the fold on Me, so the list is scrolled to it first.
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("How it works"))
        ui.onNodeWithText("How it works").performClick()
        settle()
        ui.onNodeWithText("Your Device").assertIsDisplayed()
    }

    @Test fun aPostOpensOverTheProfileAndTheProfileOverTheChat() {
        val bob = Peer()
        // Bob's profile and post are made on his engine before launch, and the wait ensures the
        // post exists.
        bob.bridge.nativeProfileSet(bob.bridge.handle(),
            ProfileSpec("Bob", emptyList(), false, Precision.City, "FR", null, Audience.Everyone, emptyList()).toJson())
        bob.bridge.nativeBulletinPost(bob.bridge.handle(), PostSpec("Bob's news", audience = Audience.Everyone).toJson())
        bob.await("bulletin_posted")
        // Stored as a buddy before launch, so the Chats list shows him at start.
        BuddyStore.shared(ApplicationProvider.getApplicationContext()).add(bob.address)
        launch()
        // Chats → Bob's chat → its header (the buddy sheet) → View profile → his post.
        repeat(2) { ui.onNodeWithText(Brand.mask(bob.address)).performClick(); settle() }
        ui.onNodeWithText("View profile").performClick()
        settle()
        // The post arrives from Bob's engine, so the wait polls for up to five seconds.
        ui.waitUntil(5_000) { Rig.idle(100); ui.onAllNodesWithText("Bob's news", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The tap lands 8 pixels below the top centre of the post's text.
        ui.onNodeWithText("Bob's news", substring = true).performTouchInput { click(topCenter + Offset(0f, 8f)) }
        settle()
        ui.onNodeWithText("No comments yet.").assertIsDisplayed()
        // Back closes the post onto the profile, then the profile onto the chat, then the tabs.
        val back = { ui.onNodeWithContentDescription("Back").performClick(); settle() }
        back()
        ui.onNodeWithText("No comments yet.").assertDoesNotExist()
        ui.onNodeWithText("Bob's news").assertIsDisplayed()
        back()
        ui.onNodeWithText("Message").assertIsDisplayed()
        back()
        tab(Tab.Chats).assertIsSelected()
    }
}
