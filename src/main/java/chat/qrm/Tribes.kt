package chat.qrm

/**
 * Rules for **chosen** tribe tags. The only constraints on a tag are that it's non-empty, at most [MAX_LENGTH]
 * UTF-8 bytes, and lowercase ([normalize] enforces all three).
 */
object Tribes {
    /** Max length of a tribe tag, in UTF-8 bytes. */
    const val MAX_LENGTH = 20

    /** Max chosen tribes per user. */
    const val MAX = 32

    /** Suggested starter tribe tags. */
    val starter: List<String> =
        listOf("dj", "lgbtq", "dog people", "cat people", "board games", "wow", "67", "irl", "friendly", "lurking", "traveler")

    /**
     * Validate + canonicalize a raw tag: trims and lowercases, returning the lowercase tag, or `null` if it's empty
     * or exceeds [MAX_LENGTH] UTF-8 bytes. Multi-word and multi-script tags are allowed - an emoji costs more than
     * one byte, so length is measured in bytes, not characters.
     */
    fun normalize(raw: String): String? {
        // Trimming first keeps padding from counting toward the byte limit. lowercase() is
        // locale-independent.
        val tag = raw.trim().lowercase()
        // The limit counts bytes: "café" is 4 characters but 5 bytes, and a 4-byte emoji allows
        // only five per tag.
        if (tag.isEmpty() || tag.toByteArray(Charsets.UTF_8).size > MAX_LENGTH) return null
        return tag
    }
}
