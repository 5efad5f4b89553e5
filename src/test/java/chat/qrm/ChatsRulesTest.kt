package chat.qrm

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the chat jobs rest on: the thread's markers and runs, how a bubble's text reads, the
 *  buddy store, the client's handling of engine events, demo mode and the wake slots. */
@RunWith(RobolectricTestRunner::class)
class ChatsRulesTest {
    @get:Rule val rig = RigRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val bob = "qrm://12D3KooW" + "B".repeat(44)
    private val carol = "qrm://12D3KooW" + "C".repeat(44)
    private val dan = "qrm://12D3KooW" + "D".repeat(44)

    private fun msg(id: String, direction: Direction, at: Long) = Message(id, direction, id, DeliveryState.Delivered, at)

    /** Hands [events] to the client as its poll loop does. */
    private fun QrmClient.feed(vararg events: String) {
        val apply = QrmClient::class.java.getDeclaredMethod("apply", String::class.java).apply { isAccessible = true }
        events.forEach { apply.invoke(this, it) }
    }

    @Test fun threadMarkersAndRuns() {
        val noon = Calendar.getInstance().apply { set(2024, 0, 10, 12, 0, 0) }.timeInMillis
        val min = 60_000L
        val (i, o) = Direction.Incoming to Direction.Outgoing
        // "M" for a marker, then each line's id with "<" where its run starts and ">" where it ends.
        fun shape(vararg m: Message) = ChatThread.items(m.toList()).joinToString(" ") {
            when (it) {
                is ThreadItem.Marker -> "M"
                is ThreadItem.Line -> it.message.id + (if (it.run.first) "<" else "") + (if (it.run.last) ">" else "")
            }
        }
        assertEquals("", shape())
        // One side within 5 min is one run; a turn, a longer gap or a marker (past 30 min) ends it.
        assertEquals("M a< b> c<> d<> M e<>", shape(
            msg("a", i, noon), msg("b", i, noon + 4 * min), msg("c", o, noon + 5 * min),
            msg("d", o, noon + 11 * min), msg("e", o, noon + 42 * min),
        ))
        // A new calendar day gets a marker, however close.
        val late = noon + 11 * 60 * min + 55 * min
        assertEquals("M a<> M b<>", shape(msg("a", i, late), msg("b", i, late + 10 * min)))
    }

    @Test fun bubbleTextNamesMentionsMasksAddressesAndMarksLinks() {
        val known = mapOf(bob to Profile(bob, " Bobby ", mentionable = true), carol to Profile(carol, "Carol"))
        // Only a mentionable peer is named; one who withholds the name and an unknown one read alike.
        assertEquals("hi @Bobby, Name withheld by choice, Name withheld by choice", ChatText.plain("hi @$bob, @$carol, @$dan", known))
        assertEquals(listOf(Color.Red, Color.Gray), ChatText.rendered("@$bob @$dan", Color.Red, Color.Gray, known).spanStyles.map { it.item.color })
        // A bare address is no mention: it shows masked.
        assertEquals("see ${Brand.mask(bob)}", ChatText.plain("see $bob", known))
        assertEquals("qrm://12D3Ko…BBBBB", Brand.mask(bob))
        assertEquals("qrm://abcdefghijklmn", Brand.mask("qrm://abcdefghijklmn"))
        // A link runs to the next space, and only its characters carry the "url" annotation.
        val styled = ChatText.rendered("go https://example.org/a. now", Color.Red)
        assertEquals("go https://example.org/a. now", styled.text)
        assertEquals(listOf("https://example.org/a."), styled.getStringAnnotations("url", 0, styled.length).map { it.item })
        assertTrue(styled.getStringAnnotations("url", 0, 2).isEmpty())
    }

    @Test fun buddyStoreDecodesSortsPersistsAndKeepsDemoApart() {
        // One entry without an address empties the whole list.
        context.getSharedPreferences("qrm", 0).edit().putString("buddies", """[{"address":"qrm://x"},{"name":"y"}]""").commit()
        assertEquals(emptyList<Buddy>(), BuddyStore(context).buddies)
        val store = BuddyStore(context)
        listOf("qrm://carol", "qrm://Bob", "qrm://bob", "qrm://carol").forEach(store::add)
        // Case tells duplicates apart but not the order.
        val sorted = listOf("qrm://Bob", "qrm://bob", "qrm://carol")
        assertEquals(sorted, store.buddies.map { it.address })
        assertEquals(sorted, BuddyStore(context).buddies.map { it.address })
        store.setDemo(true)
        assertTrue(Demo.buddy in store.buddies)
        store.setDemo(false)
        assertEquals(sorted, store.buddies.map { it.address })
    }

    @Test fun clientEventRules() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Alerts.createChannels(context)
        val client = QrmClient(context)
        val hi = """{"type":"message","from":"$bob","id":"1","body":"hi"}"""
        // Unreadable events and messages without a sender or an id are dropped; a repeated id is kept once.
        client.feed("not json", hi, hi, """{"type":"message","from":"$bob","body":"x"}""", """{"type":"message","id":"2","body":"x"}""")
        assertEquals(listOf("hi"), client.messages(bob).map { it.body })
        assertEquals(true, client.presence[bob])
        // A repeated request is held once, and only the first from an address alerts.
        val ask = { id: String -> """{"type":"request","from":"$carol","id":"$id","body":"r$id"}""" }
        client.feed(ask("1"), ask("1"), ask("2"))
        assertEquals(listOf("r1", "r2"), client.requests[carol]!!.map { it.body })
        // An address seen for the first time comes online quietly; coming back alerts.
        client.feed("""{"type":"online","address":"$dan"}""", """{"type":"offline","address":"$dan"}""", """{"type":"online","address":"$dan"}""")
        val titles = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .mapNotNull { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(listOf("New request", bob, dan), titles.sorted())
        // Accepting moves the requests into the chat, and a request sent again is not added twice.
        client.accept(carol)
        client.feed(ask("2"))
        client.accept(carol)
        assertEquals(listOf("r1", "r2"), client.messages(carol).map { it.body })
        // Turning requests off drops those held.
        client.feed(ask("3"))
        client.acceptRequests(false)
        assertTrue(client.requests.isEmpty())
        // Two taps in a row from one buddy are two taps; a tap without a force has 0.5.
        client.feed("""{"type":"tap","from":"$bob"}""")
        val tap = client.lastTap!!
        client.feed("""{"type":"tap","from":"$bob","force":0.25}""")
        assertEquals(QrmClient.Tap(bob, 0.5f, tap.seq), tap)
        assertEquals(QrmClient.Tap(bob, 0.25f, tap.seq + 1), client.lastTap)
    }

    @Test fun demoRefusesBlankSendsAndAnEndedDemoDoesNotReply() {
        // The reply is picked with floorMod: this body's hash is negative.
        assertTrue(Demo.reply("good morning").isNotEmpty())
        val client = QrmClient(context)
        val sarah = Demo.buddy.address
        client.startDemo()
        assertFalse(client.send(sarah, "   "))
        assertEquals(Demo.thread().size, client.messages(sarah).size)
        assertTrue(client.send(sarah, " again "))
        assertEquals("again", client.messages(sarah).last().body)
        client.stop()
        Rig.idle(1_500)
        assertTrue(client.messages(sarah).isEmpty())
    }

    @Test fun wakeSlotsReadOnlyAJsonArray() {
        assertEquals(emptyList<String>(), WakePush.slotsJson(null))
        assertEquals(emptyList<String>(), WakePush.slotsJson("""{"slots":["a"]}"""))
        assertEquals(listOf("a", "b"), WakePush.slotsJson("""["a","b"]"""))
    }
}
