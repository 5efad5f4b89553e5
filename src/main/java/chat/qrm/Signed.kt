package chat.qrm

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import org.json.JSONObject

/** Signed-path verifier: the envelope (public_key / field object / signature over the exact
 *  field slice, RAW 32-byte ed25519) with the operator key pinned. Pure JVM
 *  (SubjectPublicKeyInfo via JDK SPKI). */
object Signed {
    /** The production API. */
    const val PRODUCTION = "https://api.service.example"

    /** Operator key that every envelope must carry and be signed with. */
    const val PUBLISHED_KEY = "CAESIAWgNiwnsKhmTBQ0paMHR4V5iLqixFTyMBEhiKepwqUN"

    /** Base URL that every request is sent to. */
    var api = PRODUCTION

    /** RAW 32-byte ed25519 from the 36-byte base64 envelope key (0x08 0x01 0x12 0x20 prefix). */
    fun rawKey(base64: String): ByteArray? {
        val b = runCatching { Base64.getDecoder().decode(base64) }.getOrNull() ?: return null
        // Anything not exactly 36 bytes with this four-byte prefix is rejected; the last 32 bytes
        // are the key.
        if (b.size != 36 || b[0].toInt() != 0x08 || b[1].toInt() != 0x01 || b[2].toInt() != 0x12 || b[3].toInt() != 0x20) return null
        return b.copyOfRange(4, 36)
    }

    // 302A300506032B6570032100 ‖ 32-byte key = X.509 SubjectPublicKeyInfo for ed25519.
    private val ED25519_SPKI_PREFIX = byteArrayOf(0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00)

    fun verify(message: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean =
        runCatching {
            // The 12-byte prefix plus a 32-byte key gives a 44-byte SPKI; a key of another length
            // makes generatePublic throw, which becomes false.
            val spki = X509EncodedKeySpec(ED25519_SPKI_PREFIX + publicKey)
            val key = KeyFactory.getInstance("Ed25519").generatePublic(spki)
            // Any exception, including a provider without Ed25519 or a malformed signature, yields
            // false rather than propagating.
            Signature.getInstance("Ed25519").run { initVerify(key); update(message); verify(signature) }
        }.getOrDefault(false)

    /** The exact byte slice of the `{...}` object after `"key":` — the bytes the operator signed. */
    fun sliceObject(key: String, body: ByteArray): ByteArray? {
        val quoted = "\"$key\"".toByteArray(Charsets.UTF_8)
        // The first occurrence of the quoted key anywhere in the body is taken.
        val at = indexOf(body, quoted) ?: return null
        var i = at + quoted.size
        while (i < body.size && isSpace(body[i])) i++
        if (i >= body.size || body[i].toInt() != ':'.code) return null
        i++
        while (i < body.size && isSpace(body[i])) i++
        if (i >= body.size || body[i].toInt() != '{'.code) return null
        // Braces inside string literals are not counted; a backslash skips the next byte, so an
        // escaped quote does not end the string.
        var depth = 0; var inStr = false; var esc = false; var j = i
        while (j < body.size) {
            val b = body[j].toInt()
            // The result runs from the opening brace through its matching closing brace,
            // inclusive.
            when {
                inStr -> if (esc) esc = false else if (b == '\\'.code) esc = true else if (b == '"'.code) inStr = false
                b == '"'.code -> inStr = true
                b == '{'.code -> depth++
                b == '}'.code -> { depth--; if (depth == 0) return body.copyOfRange(i, j + 1) }
            }
            j++
        }
        // A truncated or unbalanced object yields null.
        return null
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int? {
        // An empty needle, or a haystack shorter than the needle, yields null.
        if (needle.isEmpty() || haystack.size < needle.size) return null
        for (start in 0..(haystack.size - needle.size)) {
            var match = true
            for (k in needle.indices) if (haystack[start + k] != needle[k]) { match = false; break }
            if (match) return start
        }
        return null
    }

    /** Verify a signed envelope and return its `field` object as signed, or null on any break.
     *  [rebuild] re-serializes the field object as a second candidate for the signed bytes. */
    fun record(body: ByteArray, field: String, rebuild: ((JSONObject) -> ByteArray?)? = null): JSONObject? {
        val env = runCatching { org.json.JSONObject(String(body, Charsets.UTF_8)) }.getOrNull() ?: return null
        // The verifying key always comes from the pinned constant, never from the body; the body's
        // key must match it exactly.
        if (env.optString("public_key") != PUBLISHED_KEY) return null
        val raw = rawKey(PUBLISHED_KEY) ?: return null
        val sig = runCatching { Base64.getDecoder().decode(env.optString("signature")) }.getOrNull() ?: return null
        val inner = env.optJSONObject(field) ?: return null
        // The raw slice is tried first, then the rebuilt bytes, and either one verifying is
        // enough. With no rebuild only the slice is tried. The object parsed from the verified
        // bytes is returned, since the slice may be a nested copy and not the top-level field.
        for (bytes in listOfNotNull(sliceObject(field, body), rebuild?.invoke(inner))) {
            if (verify(bytes, sig, raw)) return runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
        }
        return null
    }

    /** GET `${api}${path}`; null on any network/HTTP failure. Response caching is disabled. */
    fun get(path: String): ByteArray? = runCatching {
        // api is read on every call, so reassigning it redirects later requests.
        val uc = (URL(api + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000; readTimeout = 12_000; useCaches = false
        }
        // Only status 200 returns bytes; disconnect runs even when reading throws.
        try { if (uc.responseCode != 200) null else uc.inputStream.readBytes() }
        finally { uc.disconnect() }
    }.getOrNull()

    /** POST JSON to `${api}${path}`; null on any network/HTTP failure. */
    fun post(path: String, body: JSONObject): ByteArray? = runCatching {
        val uc = (URL(api + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 20_000; readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            uc.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (uc.responseCode != 200) null else uc.inputStream.readBytes()
        } finally { uc.disconnect() }
    }.getOrNull()

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }

    private fun isSpace(b: Byte) = b.toInt() == ' '.code || b.toInt() == '\t'.code || b.toInt() == '\n'.code || b.toInt() == '\r'.code
}
