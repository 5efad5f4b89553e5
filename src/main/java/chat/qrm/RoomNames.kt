package chat.qrm

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Room-name reservations, read from the bearer by plain GET.
 *
 * The bearer's answer is believed only when the record's own Ed25519
 * signature verifies under the hard-coded public key: a corrupt, swapped
 * or lapsed body is reported as "no answer".
 */
object RoomNames {

    /** Base URL that every request is sent to. */
    var BASE = "https://api.rooms.example"

    /**
     * Base64 of the bearer's public key: the prefix `\x08\x01\x12\x20`
     * followed by the 32 raw Ed25519 key bytes.
     */
    const val VERIFY_KEY = "CAESIAWgNiwnsKhmTBQ0paMHR4V5iLqixFTyMBEhiKepwqUN"

    sealed class Outcome {
        /** Reserved with a verified record and at least one room listed. */
        data class Live(val room: RoomInfo) : Outcome()
        /** Reserved with a verified record, but no room listed. */
        data class Quiet(val name: String) : Outcome()
        /** Nothing reserved under this name. */
        data class Unreserved(val name: String) : Outcome()
        /** The bearer didn't answer — or its answer didn't verify. */
        object NoAnswer : Outcome()
        /** Not a legal name — no request was made. */
        object Illegal : Outcome()
    }

    data class Record(val roomName: String, val hostAddress: String, val expiresUnixMs: Long)

    /** Alphabet `[a-z0-9_-]`, case-insensitive, leading `#` optional, 2–32. */
    fun normalize(raw: String): String? {
        val s = raw.trim().trimStart('#').lowercase()
        val len = s.length
        if (len !in 2..32) return null
        val ok = s.all { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }
        return if (ok) s else null
    }

    /**
     * True when [value] looks like a room reference — a `qrm://` URI with
     * a `room=` parameter, or a 22-character string — rather than a room
     * name.
     */
    fun looksLikeRoomRef(value: String): Boolean {
        val t = value.trim()
        return when {
            t.startsWith("qrm://") -> t.contains("room=")
            t.length == 22 -> true
            else -> false
        }
    }

    /**
     * Resolves [raw] through the bearer: malformed input is
     * [Outcome.Illegal]; a failed request or an unverified answer is
     * [Outcome.NoAnswer].
     */
    suspend fun resolve(raw: String): Outcome = withContext(Dispatchers.IO) {
        val name = normalize(raw) ?: return@withContext Outcome.Illegal
        val body: String = try {
            val conn = (URL("$BASE/rooms/names/$name").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("User-Agent", "qrm-android/0.1")
            }
            try {
                when (conn.responseCode) {
                    404 -> return@withContext Outcome.Unreserved(name)
                    200 -> conn.inputStream.bufferedReader().use { it.readText() }.trim()
                    else -> return@withContext Outcome.NoAnswer
                }
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            return@withContext Outcome.NoAnswer
        }
        if (body.isEmpty() || body.startsWith("room name not reserved")) {
            return@withContext Outcome.Unreserved(name)
        }
        val (record, rooms) = answer(body) ?: return@withContext Outcome.NoAnswer
        // A genuine record for a different name is as good as none.
        if (record.roomName != name) return@withContext Outcome.NoAnswer
        rooms.firstOrNull()?.let { Outcome.Live(it) } ?: Outcome.Quiet(name)
    }

    /**
     * Parses a bearer answer. Returns the unexpired record together with the
     * listed rooms on its host only when its signature verifies under the
     * hard-coded key, either over the `room_name` object's bytes exactly as
     * received or over its compact form; otherwise null.
     */
    fun answer(body: String): Pair<Record, List<RoomInfo>>? {
        val root = try { JSONObject(body) } catch (e: Exception) { return null }
        val record = root.optJSONObject("record") ?: return null
        // Pin the key: a record signed by anyone else is not ours to honor.
        if (record.optString("public_key") != VERIFY_KEY) return null
        val key = rawKey(VERIFY_KEY) ?: return null
        val sig = try {
            Base64.decode(record.optString("signature"), Base64.DEFAULT)
        } catch (e: Exception) { return null }

        val content = record.optJSONObject("room_name") ?: return null
        val roomName = content.optString("room_name")
        val host = content.optString("host_address")
        if (roomName.isEmpty() || host.isEmpty() || !content.has("expires_unix_ms")) return null
        val expires = content.optLong("expires_unix_ms")

        // First the object's bytes as they appear in the body, when they
        // carry exactly the parsed fields, then the compact form built from
        // the parsed fields.
        val candidates = buildList {
            slice("record", body)?.let { rec ->
                slice("room_name", rec)?.let { raw ->
                    if (describes(raw, roomName, host, expires)) add(raw.toByteArray())
                }
            }
            add(compact(roomName, host, expires).toByteArray())
        }
        val matched = candidates.any { verify(key, it, sig) }
        // A lapsed record reserves nothing, however well signed.
        if (!matched || expires <= System.currentTimeMillis()) return null

        val rooms = root.optJSONArray("rooms")
        // The rooms are not signed: only those on the record's host are believed.
        val portable = (0 until (rooms?.length() ?: 0)).map {
            RoomInfo.from(rooms!!.getJSONObject(it))
        }.filter { it.host == host }
        return Record(roomName, host, expires) to portable
    }

    private fun rawKey(verifyKey: String): ByteArray? {
        val blob = try {
            Base64.decode(verifyKey, Base64.DEFAULT)
        } catch (e: Exception) { return null }
        if (blob.size != 36) return null
        if (!blob.copyOfRange(0, 4).contentEquals(byteArrayOf(0x08, 0x01, 0x12, 0x20))) return null
        return blob.copyOfRange(4, 36)
    }

    /** True when [raw] parses to an object holding exactly these field values. */
    private fun describes(raw: String, name: String, host: String, expires: Long): Boolean {
        val o = try { JSONObject(raw) } catch (e: Exception) { return false }
        return o.optString("room_name") == name &&
            o.optString("host_address") == host &&
            o.has("expires_unix_ms") &&
            o.optLong("expires_unix_ms") == expires
    }

    /** Ed25519 signature check; false on any failure. */
    private fun verify(key: ByteArray, msg: ByteArray, sig: ByteArray): Boolean =
        try {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(key, 0))
            verifier.update(msg, 0, msg.size)
            verifier.verifySignature(sig)
        } catch (e: Exception) {
            false
        }

    /** The body's own slice is tried first; this compact form is the fallback. */
    private fun compact(name: String, host: String, expires: Long): String =
        "{\"room_name\":${quote(name)},\"host_address\":${quote(host)},\"expires_unix_ms\":$expires}"

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c.code < 0x20 -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    /** The raw JSON text of `"key": {...}` in [body], braces balanced. */
    private fun slice(key: String, body: String): String? {
        val k = body.indexOf("\"$key\"")
        if (k < 0) return null
        var i = k + key.length + 2
        while (i < body.length && body[i].isWhitespace()) i++
        if (i >= body.length || body[i] != ':') return null
        i++
        while (i < body.length && body[i].isWhitespace()) i++
        if (i >= body.length || body[i] != '{') return null
        val start = i
        var depth = 0
        var inStr = false
        var esc = false
        while (i < body.length) {
            val c = body[i]
            if (inStr) {
                when {
                    esc -> esc = false
                    c == '\\' -> esc = true
                    c == '"' -> inStr = false
                }
            } else when (c) {
                '"' -> inStr = true
                '{' -> depth++
                '}' -> { depth--; if (depth == 0) return body.substring(start, i + 1) }
            }
            i++
        }
        return null
    }
}
