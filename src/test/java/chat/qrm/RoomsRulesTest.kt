/*
 * Checks the rules the room features rest on against fixed inputs: geohash cells and their boxes,
 * room-name normalizing and reference spotting, room records read from JSON, the name resolver's
 * and the gateway's readings of HTTP answers, room events folded into RoomBridge state, and the
 * mini player's corner snap. One loopback HttpServer, built with each test instance, serves every
 * HTTP call. A test points RoomNames.BASE or Gateway.BASE at `base`, sets `reply`, makes the call,
 * then reads `asked` for the query the code sent. The server is stopped after each test, so no
 * state carries over through it.
 */
package chat.qrm

import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the room jobs rest on: cells, names and references, the gateway's and the bearer's
 *  answers, room events, and the mini player's corners. */
@RunWith(RobolectricTestRunner::class)
class RoomsRulesTest {
    @get:Rule(order = 0) val rig = RigRule()
    /** A local server giving [reply] to every request; [asked] is the last request's query. */
    @Volatile private var reply = 200 to ""
    /**
     * The test thread writes reply and reads asked, while the server's own dispatch thread does
     * the reverse, so both are volatile. Asked stays null until a request arrives, which lets a
     * test prove that no request was made.
     */
    @Volatile private var asked: String? = null
    /**
     * Port 0 lets the system pick a free port, and binding to loopback keeps the server local to
     * the machine.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            asked = ex.requestURI.query
            val body = reply.second.toByteArray()
            // In HttpExchange a length of -1 means no body, so an empty reply is sent as a bare
            // status line rather than as an empty chunked body.
            ex.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.write(body)
            // Closing the exchange ends the response; without it the client would wait for more
            // bytes.
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun close() {
        // A delay of 0 stops at once without waiting for open exchanges to finish.
        server.stop(0)
    }

    @Test fun cellsAndTheirBoxes() {
        assertEquals("u4pru", Geohash.encode(57.64911, 10.40744, 5))
        // A point exactly on a midpoint goes to the upper half.
        assertEquals("s0000", Geohash.encode(0.0, 0.0, 5))
        // The box comes back as latitude low, longitude low, latitude high, longitude high, the
        // same order the whole-world case below shows.
        val (latLo, lonLo, latHi, lonHi) = Geohash.bbox("u4pru").toList()
        assertTrue(57.64911 in latLo..latHi && 10.40744 in lonLo..lonHi)
        // 12 bits of latitude and 13 of longitude.
        assertEquals(180.0 / 4096, latHi - latLo, 1e-9)
        assertEquals(360.0 / 8192, lonHi - lonLo, 1e-9)
        // With no characters nothing is halved, so the box is the whole globe, compared with zero
        // tolerance.
        assertArrayEquals(doubleArrayOf(-90.0, -180.0, 90.0, 180.0), Geohash.bbox(""), 0.0)
    }

    @Test fun namesAndRoomReferences() {
        // Surrounding spaces and a leading "#" are dropped and the name is lowercased.
        assertEquals("harbour_1", RoomNames.normalize(" #Harbour_1"))
        // A 32-character name passes while 33 fails, which puts the upper limit at 32. Passing the
        // bad name as the assertion message makes a failing case name itself.
        assertEquals("a-".repeat(16), RoomNames.normalize("a-".repeat(16)))
        for (bad in listOf("a", "a".repeat(33), "two words", "café")) assertNull(bad, RoomNames.normalize(bad))
        // Spaces around a reference are tolerated; a qrm link counts only with a room query, and a
        // bare 22-character token counts as an id.
        assertTrue(RoomNames.looksLikeRoomRef(" qrm://peer?room=abc "))
        assertTrue(RoomNames.looksLikeRoomRef("A".repeat(22)))
        assertFalse(RoomNames.looksLikeRoomRef("qrm://peer"))
        assertFalse(RoomNames.looksLikeRoomRef("harbour"))
        // Only the id, host and cell are given, so every other field takes its default, as the
        // expected value spells out.
        val info = RoomInfo.from(JSONObject().put("room_id", "r1").put("host", "qrm://h").put("cell", ""))
        assertEquals(RoomInfo("r1", "qrm://h", "", "chat", null, 0), info)
        assertEquals("qrm://h?room=r1", info.joinLine)
    }

    @Test fun theBearerIsBelievedOnlyUnderItsKey() = runBlocking {
        RoomNames.BASE = base
        // An illegal name is refused before any request, which is why asked is still null
        // afterwards.
        assertEquals(RoomNames.Outcome.Illegal, RoomNames.resolve("x"))
        assertNull(asked)
        reply = 404 to "room name not reserved"
        // A 404 becomes Unreserved and carries the normalized name, so "Harbour" is reported as
        // "harbour".
        assertEquals(RoomNames.Outcome.Unreserved("harbour"), RoomNames.resolve("Harbour"))
        reply = 500 to "down"
        // A server error is NoAnswer, kept apart from a definite "not reserved".
        assertEquals(RoomNames.Outcome.NoAnswer, RoomNames.resolve("harbour"))
        // A well-formed record under the pinned key whose signature does not verify.
        val record = JSONObject().put("public_key", RoomNames.VERIFY_KEY)
            .put("signature", android.util.Base64.encodeToString(ByteArray(64), android.util.Base64.NO_WRAP))
            .put("room_name", JSONObject().put("room_name", "harbour").put("host_address", "qrm://h").put("expires_unix_ms", 1))
        val body = JSONObject().put("record", record).put("rooms", org.json.JSONArray().put(JSONObject().put("room_id", "r1")))
        reply = 200 to body.toString()
        // A 200 whose record fails the check is treated like no answer, not as a room to join.
        assertEquals(RoomNames.Outcome.NoAnswer, RoomNames.resolve("harbour"))
        // Answer reads the body directly and yields null for the same record.
        assertNull(RoomNames.answer(body.toString()))
        // With any key other than the pinned one the record is refused too, whatever its
        // signature.
        record.put("public_key", "CAESIA" + "B".repeat(42))
        assertNull(RoomNames.answer(body.toString()))
    }

    @Test fun theGatewayFillsMissingFieldsAndFailsOnAnErrorStatus() = runBlocking {
        // BASE is a mutable global, so setting it here redirects every following gateway call to
        // the local server.
        Gateway.BASE = base
        // The first cell has rooms but no cell or total; the second has a cell and total but no
        // rooms.
        reply = 200 to """[{"rooms":[{"room_id":"r1","title":"Harbour"}]},{"cell":"u4pru","total":3}]"""
        val before = Locale.getDefault()
        // Under a German locale a default number format would write commas; the expected query
        // below still has dots, so the formatting does not follow the default locale.
        Locale.setDefault(Locale.GERMANY)
        // The finally restores the locale even when getOrThrow throws, so later tests see the old
        // default.
        val cells = try { Gateway.rooms(doubleArrayOf(1.5, 2.25, 3.0, 4.0)).getOrThrow() } finally { Locale.setDefault(before) }
        // Each of the four numbers is written with four decimals, in the order the array gives
        // them.
        assertEquals("bbox=1.5000,2.2500,3.0000,4.0000", asked)
        // A missing cell reads as an empty string, a missing total as 0, and a room without a host
        // gets an empty host.
        assertEquals(Gateway.Cell("", 0, listOf(RoomInfo("r1", "", "Harbour", "chat", null, 0))), cells[0])
        assertEquals(Gateway.Cell("u4pru", 3, emptyList()), cells[1])
        reply = 503 to "busy"
        // A 503 yields a failed Result rather than an empty list.
        assertTrue(Gateway.rooms(Geohash.bbox("u4pru")).isFailure)
    }

    @Test fun roomEventsMakeTheRoomState() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val bridge = QRMBridge(context)
        val rooms = RoomBridge(context, bridge)
        val bulletin = BulletinBridge(context, bridge)
        // Attaching the bulletin bridge gives the room bridge somewhere to send comments on posts.
        rooms.attach(bulletin)
        // The address picks which roster entry counts as mine.
        rooms.myAddress = "me"
        // Input that is not JSON is dropped without throwing; the test goes on and later events
        // still apply.
        rooms.apply("not json")
        rooms.apply("""{"type":"room_roster","members":[{"address":"me","hand":true},{"address":"bo","nick":"Bo","granted":true,"video":true}]}""")
        // Flags missing from an entry default to false and a missing nick to empty.
        assertEquals(listOf(RoomMember("me", "", false, true), RoomMember("bo", "Bo", false, false, true, true)), rooms.roster)
        // Hand and mic are read from my own entry, not from anyone else's.
        assertTrue(rooms.handUp)
        assertFalse(rooms.audioGranted)
        rooms.apply("""{"type":"room_chat","id":"c1","from":"bo","nick":"Bo","text":"hi","via_owner":true}""")
        rooms.apply("""{"type":"room_gift","id":"g1","from":"bo","kind":"rose","amount":2}""")
        rooms.apply("""{"type":"room_notice","id":"n1","text":"Bo joined"}""")
        // A post's comment belongs to the post, not to the room's feed.
        rooms.apply("""{"type":"room_chat","post_id":"p1","id":"c2","from":"bo","text":"nice post"}""")
        // Chat, gift and notice all land in the room's lines, in arrival order; the post comment
        // does not.
        assertEquals(listOf("c1", "g1", "n1"), rooms.lines.map { it.id })
        // The event's via_owner flag carries over into the chat line.
        assertTrue((rooms.lines[0] as RoomLine.Chat).viaOwner)
        assertEquals("nice post", bulletin.comments["p1"]!!.single().text)
        rooms.apply("""{"type":"room_error"}""")
        // An error event with no text of its own gets this fixed message.
        assertEquals("The room reported a problem.", rooms.problem)
    }

    @Test fun aThrowLandsInTheNearestCorner() {
        // The tile is anchored top-end: x runs from 0 (right) to -bounds.x (left).
        val bounds = Offset(200f, 600f)
        assertEquals(Offset(0f, 0f), nearestCorner(Offset(-10f, 20f), bounds))
        // From (-150, 400) the start-bottom corner (-200, 600) is 50 across and 200 down, closer
        // than any other corner, while (-10, 20) sits next to the origin.
        assertEquals(Offset(-200f, 600f), nearestCorner(Offset(-150f, 400f), bounds))
    }
}
