/*
 * Encodes bytes as unpadded URL-safe Base64. Decoding strips trailing "=" first and yields null on
 * malformed input.
 */
package chat.qrm

import java.util.Base64

/** Base64url, unpadded. */
object Base64Url {
    fun encode(data: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    fun decode(text: String): ByteArray? = runCatching {
        Base64.getUrlDecoder().decode(text.trimEnd('='))
    }.getOrNull()
}
