package chat.qrm

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules the bulletin's jobs rest on: audiences, parsing, rights, tags, widths, flags,
 *  mentions, Markdown blocks and what BulletinBridge.apply does with the engine's events. */
@RunWith(RobolectricTestRunner::class)
class BulletinRulesTest {
    @get:Rule(order = 0) val rig = RigRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private fun json(s: String) = JSONObject(s)

    @Test fun audiencesRoundTripFallBackToBuddiesOnlyAndAdmit() {
        val rules = Audience.Rules(listOf(AudienceRule.Buddies, AudienceRule.Tribe("dj"), AudienceRule.Address("a"), AudienceRule.Room("r1")))
        for (a in listOf(Audience.Everyone, rules, Audience.Rules(emptyList()))) assertEquals(a, Audience.from(a.toJson()))
        assertEquals(listOf("buddies", "tribe:dj", "addr:a", "room:r1"), rules.specs)
        // Missing or unknown never reads as public; unknown rules drop out.
        assertEquals(Audience.BuddiesOnly, Audience.from(null))
        assertEquals(Audience.BuddiesOnly, Audience.from(json("""{"t":"secret"}""")))
        assertEquals(Audience.Rules(listOf(AudienceRule.Room("r2"))),
            Audience.from(json("""{"t":"rules","rules":[{"t":"x"},{"t":"room","roomId":"r2"}]}""")))
        assertFalse(rules.enforced); assertTrue(Audience.Rules(emptyList()).enforced)
        val dj = Audience.Rules(listOf(AudienceRule.Tribe("dj")))
        assertTrue(dj.admits(Audience.Viewer("qrm://me"), "qrm://me"))
        assertFalse(dj.admits(Audience.Viewer("qrm://x"), "qrm://me"))
        assertTrue(dj.admits(Audience.Viewer("qrm://x", claims = listOf("dj")), "qrm://me"))
        assertTrue(rules.admits(Audience.Viewer(null, rooms = setOf("r1")), "qrm://me"))
        assertFalse(Audience.Rules(emptyList()).admits(Audience.Viewer(null), ""))
    }

    @Test fun postsProfilesAndCommentRightsReadAsPromised() {
        val p = Post.from(json("""{"post":{"id":"7","author":"a","created_unix_ms":10,"text":"t","audience":{"t":"public"},
            "media":[{"id":"m","kind":"video"},{"id":"n"}],"tribes":["dj"],"cell":"","kind":"was_here"}}"""))
        assertEquals(listOf(MediaKind.Video, MediaKind.Photo), p.media.map { it.kind })
        assertEquals(listOf(Audience.Everyone, null, PostKind.WasHere, false, 10L), listOf(p.audience, p.cell, p.kind, p.wasEdited, p.sortKey))
        val e = Post.from(json("""{"id":"8","created_unix_ms":10,"updated_unix_ms":20,"kind":"plaque"}"""))
        assertEquals(listOf(Audience.BuddiesOnly, PostKind.Post, true, 20L), listOf(e.audience, e.kind, e.wasEdited, e.sortKey))
        val ann = Profile.from(json("""{"profile":{"name":"Ann","country":"fr","precision":"street","tribes":["likely human"]}}"""))
        assertEquals(listOf(Precision.Off, Audience.BuddiesOnly, "🇫🇷 🫆 Ann"), listOf(ann.precision, ann.audience, ann.flaggedName))
        assertNull(Profile.from(json("""{"name":"B","country":"F1"}""")).flag)
        assertEquals("🇺🇸", Flag.emoji("us")); assertNull(Flag.emoji("USA"))
        // Editing is the comment author's alone; deleting is also the post author's.
        val c = Comment("1", "qrm://bob", "Bob", "hi", 5, 5)
        assertFalse(c.wasEdited)
        assertTrue(c.editableBy("qrm://bob")); assertFalse(c.editableBy("qrm://ann"))
        assertTrue(c.deletableBy("qrm://ann", "qrm://ann")); assertFalse(c.deletableBy("qrm://cid", "qrm://ann"))
    }

    @Test fun tagsNormalizeAndReservedOnesAreNeverChosen() {
        assertEquals("dog people", Tribes.normalize("  Dog People "))
        assertNull(Tribes.normalize("   "))
        assertEquals("é".repeat(10), Tribes.normalize("É".repeat(10)))
        assertNull(Tribes.normalize("é".repeat(11)))
        val tags = listOf("dj", "verified", "live now", "likely human")
        assertEquals(listOf(Tribe.Verified, Tribe.LikelyHuman, Tribe.Chosen("dj")), Tribe.order(tags))
        assertEquals(listOf(Tribe.Verified, Tribe.LikelyHuman, Tribe.LiveNow, Tribe.RoomHost, Tribe.Chosen("dj")), Tribe.order(tags, true, true))
    }

    @Test fun cellWidthsFollowPrecisionAndTheCountrysUnits() {
        assertEquals("4.9 km", Distance.cellAcross(Precision.City, "FR"))
        assertEquals("3 mi", Distance.cellAcross(Precision.City, "us"))
        assertEquals("150 m", Distance.cellAcross(Precision.Neighborhood, "USA"))
        assertEquals("490 ft", Distance.cellAcross(Precision.Neighborhood, "US"))
        assertNull(Distance.cellAcross(Precision.Country, "US"))
        assertEquals("1,000 m", Distance.format(995.0, null))
        assertEquals(Precision.Neighborhood to 7, Precision.from("neighborhood").let { it to it.cellLength })
        assertEquals(Precision.Off, Precision.from(null))
    }

    @Test fun mentionsNameThoseWhoAllowItAndWithholdTheRest() {
        fun peer(c: String) = "qrm://12D3KooW" + c.repeat(38)
        val (ann, bob, cid, eve) = listOf("a", "b", "c", "e").map(::peer)
        val known = mapOf(ann to Profile(ann, "Ann", mentionable = true), bob to Profile(bob, "Bob"), eve to Profile(eve, " ", mentionable = true))
        assertEquals("hi @Ann, Name withheld by choice and Name withheld by choice; @Unnamed person",
            MentionRender.plain("hi @$ann, @$bob and $cid; @$eve", known))
        assertEquals("x $ann qrm://abc", MentionRender.plain("x $ann qrm://abc", known, explicitOnly = true))
        assertEquals(listOf("an", null, null, null), listOf("hi @an", "me@host", "hi @an b", "@qrm://x").map(Mentions::activeQuery))
        assertEquals("hi @$ann ", Mentions.complete("hi @an", ann))
        assertEquals(listOf(eve), Mentions.candidates("", known, emptyList(), me = ann).map { it.address })
    }

    @Test fun markdownDrawsEachBlockAndLeavesUnclosedMarksLiteral() {
        val shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        shown.get().setContent {
            Markdown("# Title\n3. Stir well\n- item\n> quote\n**open\n[x] (y)\n```\ncode")
            Markdown("# Head\none\ntwo", maxLines = 1)
        }
        for (t in listOf("Title", "3.", "Stir well", "•", "item", "quote", "**open", "[x] (y)", "code", "Head", "one"))
            assertEquals(t, 1, ui.onAllNodesWithText(t).fetchSemanticsNodes().size)
        assertTrue(ui.onAllNodesWithText("two").fetchSemanticsNodes().isEmpty())
        shown.destroy()
    }

    @Test fun roomEventsFillCommentsAndReactionsOfTheirPost() {
        val b = BulletinBridge(context, QRMBridge(context))
        fun ev(type: String, rest: String = "") = b.apply("""{"type":"$type","post_id":"p"$rest}""")
        listOf("heart", "rose", "heart", "").forEach { ev("room_reaction", ""","kind":"$it"""") }
        ev("room_gift", ""","kind":"rose"""")
        b.apply("""{"type":"room_reaction","kind":"up"}""")
        assertEquals(mapOf("p" to listOf(ReactionCount("heart", 2), ReactionCount("rose", 2))), b.reactions.toMap())
        for (id in listOf("1", "2", "1")) ev("room_chat", ""","id":"$id","from":"a","text":"t$id","sent_unix_ms":5""")
        ev("room_chat_edited", ""","id":"2","text":"two","modified_unix_ms":9""")
        ev("room_chat_edited", ""","id":"zz","text":"none"""")
        // A resent comment replaces its copy and moves last.
        assertEquals(listOf("2" to "two", "1" to "t1"), b.comments["p"]!!.map { it.id to it.text })
        assertTrue(b.comments["p"]!![0].wasEdited)
        ev("room_chat_deleted", ""","id":"1"""")
        assertEquals(listOf("2"), b.comments["p"]!!.map { it.id })
    }

    @Test fun mediaIsKeptOnlyWhenItsHashMatches() {
        val b = BulletinBridge(context, QRMBridge(context))
        val bytes = "a photo".toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun file(name: String, data: ByteArray = bytes) = File(context.cacheDir, name).apply { parentFile!!.mkdirs(); writeBytes(data) }
        b.apply("""{"type":"bulletin_progress","media_id":"m","offset":512,"total":2048}""")
        b.apply("""{"type":"bulletin_progress","media_id":"z","offset":1,"total":0}""")
        assertEquals(mapOf("m" to 0.25f), b.progress.toMap())
        val good = file("good")
        b.apply("""{"type":"bulletin_media","media_id":"m","path":"${good.path}","sha256":"${sha.uppercase()}"}""")
        assertEquals(mapOf("m" to good), b.files.toMap()); assertTrue(b.progress.isEmpty())
        for ((id, hash) in listOf("n" to ""","sha256":"00"""", "o" to "")) {
            val bad = file(id)
            b.apply("""{"type":"bulletin_media","media_id":"$id","path":"${bad.path}"$hash}""")
            assertFalse(bad.exists() || id in b.files)
        }
        // A cached copy is checked again before use: a wrong file there is not handed out.
        val ref = MediaRef("c", MediaKind.Photo, 7, "image/jpeg", sha)
        file("qrm-media/c-${sha.take(16)}.img", "tampered".toByteArray())
        assertNull(b.file(ref, "qrm://bob"))
        file("qrm-media/c-${sha.take(16)}.img")
        assertEquals(mapOf("m" to good, "c" to b.file(ref, "qrm://bob")), b.files.toMap())
    }
}
