package chat.qrm

/**
 * User mentions in message bodies.
 *
 * # Wire format
 *
 * A mention is stored in the plain body as `@qrm://<peerId>`. It is rendered as
 * a single chip from the *current* directory, so the body can stay a plain
 * string even while a name changes.
 *
 * # The privacy rules, restated where they are enforced
 *
 *  - Rendering is a pure function of `(body, directory snapshot)`.
 *  - A mention naming a peer who is **unknown, or known-but-unmentionable**
 *    renders with the exact same redacted chip.
 */
object Mentions {

    /** Scheme preamble for an inline mention. */
    const val SCHEME = "qrm://"

    /** Base58btc alphabet used for peer ids. */
    private fun isBase58(c: Char): Boolean =
        c.code <= 0x7f && c.isLetterOrDigit() && c != '0' && c != 'O' && c != 'I' && c != 'l'

    /** True when `id` has the length and alphabet of a peer id. */
    private fun looksLikePeerId(id: String): Boolean =
        id.length in 32..90 && id.all(::isBase58)

    /**
     * A mention located inside a body.
     *
     * - **Explicit** mentions are the `@qrm://…` form the composer inserts. Only
     *   these notify ("mention to notify").
     * - **Implicit** matches are a bare `qrm://…` token without the leading `@`.
     *   They render as a chip but are not treated as an intent to notify.
     */
    data class Found(
        val address: String,
        val range: IntRange,
        /** True for the `@qrm://…` composer form; false for a bare token. */
        val explicit: Boolean,
    )

    /**
     * Every `qrm://` mention in this body whose payload looks like a peer id.
     */
    fun scan(text: String): List<Found> {
        val found = ArrayList<Found>()
        var cursor = 0
        while (cursor < text.length) {
            // The loop ends once no scheme remains after the cursor.
            val at = text.indexOf(SCHEME, cursor)
            if (at < 0) break
            val start = at + SCHEME.length
            var end = start
            // Take the longest run of base58 characters; any other character ends the id.
            while (end < text.length && isBase58(text[end])) end++
            val id = text.substring(start, end)
            // An over-long run is rejected whole, not cut down to 90 characters.
            if (looksLikePeerId(id)) {
                // Claim a preceding `@` so the pair renders as one unit. The `@`
                // is the composer-inserted notify marker.
                val explicit = at > 0 && text[at - 1] == '@'
                val begin = if (explicit) at - 1 else at
                // The address keeps the scheme prefix; it is the key used for lookups in `known`.
                found.add(Found(SCHEME + id, begin until end, explicit))
            }
            // Since end is never below start, the cursor always moves past this scheme, so the
            // loop terminates.
            cursor = if (end > start) end else start
        }
        return found
    }

    /**
     * The composer token for a chosen member: the explicit-notify form, `@` followed
     * by the address. Picking from the typeahead is an unambiguous choice of this
     * peer, so the `@` is inserted and they will be notified.
     */
    fun token(address: String): String = "@$address"

    /**
     * A resolved chip for one mention. This is the *only* shape the UI ever sees;
     * the raw token is never rendered.
     */
    sealed class Chip {
        /** A mentionable peer with a current, non-empty name. */
        data class Named(val name: String, val linked: Boolean) : Chip()

        /**
         * The one redacted form. Used for every reason a mention has no name:
         * the peer is unknown, or they withhold their name.
         */
        data object Redacted : Chip()

        /** The plain text a screen reader or a flat list preview should speak. */
        val words: String
            get() = when (this) {
                is Named -> "@$name"
                // Unknown and unmentionable peers share this text, so the output never reveals
                // which case applies.
                Redacted -> Copy.MENTION_REDACTED
            }
    }

    /**
     * Resolve a mention against `known`.
     *
     * Show-or-hide has exactly one authority: the mentionable flag. A peer who
     * marked their name withdrawn is shown as redacted even when their current
     * name string is still present (fail closed).
     */
    fun chip(address: String, known: Map<String, Profile>): Chip {
        // An unknown address and a known one that is not mentionable return the same chip.
        val profile = known[address] ?: return Chip.Redacted
        if (!profile.mentionable) return Chip.Redacted
        // A mentionable peer whose name is blank or whitespace still gets a named chip, with a
        // placeholder.
        val name = profile.name.trim().ifEmpty { Copy.MENTION_UNNAMED }
        return Chip.Named(name, linked = profile.discoverable)
    }

    /**
     * The distinct mentioned addresses in [text] whose peer is known but not
     * mentionable.
     */
    fun unpublishable(text: String, known: Map<String, Profile>): List<String> =
        scan(text)
            .mapNotNull { mention ->
                val profile = known[mention.address]
                // Unknown addresses are not reported. `distinct` drops repeats and keeps
                // first-seen order.
                if (profile != null && !profile.mentionable) mention.address else null
            }
            .distinct()

    // -- Mention autocomplete -----------------------------------------------
    // Narrows which peers this device already knows; the local peer is
    // excluded.

    /** One row in the autocomplete list. */
    data class Candidate(
        val address: String,
        val name: String,
        val flag: String?,
        /** True when this peer chose Discoverable. */
        val linked: Boolean,
    )

    /**
     * Mentionable peers whose name contains the query, sorted by name and then
     * address, at most [limit] of them.
     *
     * `me` is excluded so the composer does not produce a self-mention.
     */
    fun candidates(
        query: String,
        known: Map<String, Profile>,
        buddies: List<Buddy>,
        me: String,
        limit: Int = 6,
    ): List<Candidate> {
        // Matching ignores case and surrounding spaces. A blank query matches every mentionable
        // peer.
        val needle = query.trim().lowercase()
        return known.entries
            .asSequence()
            .filter { it.value.mentionable && it.key != me }
            .mapNotNull { (address, profile) ->
                val name = PersonName.text(address, profile.name)
                // Filtering and sorting both use the name returned by PersonName.text, not the raw
                // profile name.
                if (needle.isEmpty() || name.lowercase().contains(needle)) {
                    Candidate(address, name, profile.flag, profile.discoverable)
                } else {
                    null
                }
            }
            .sortedWith(compareBy({ it.name.lowercase() }, { it.address }))
            .take(limit)
            .toList()
    }

    /**
     * The partially-typed mention around the caret, or null.
     *
     * A mention sign only opens a typeahead at the start of a word, so an email
     * address or `me@host` never pops a picker. Once the trigger word has ended
     * there is nothing left to complete.
     */
    fun activeQuery(draft: String): String? {
        // Only the last `@` in the draft is considered.
        val at = draft.lastIndexOf('@')
        if (at < 0) return null
        // The `@` must open the draft or follow whitespace, so "me@host" returns null.
        if (at > 0 && !draft[at - 1].isWhitespace()) return null
        val tail = draft.substring(at + 1)
        if (tail.startsWith(SCHEME)) return null // already a raw token
        // "hi @an" gives "an"; "hi @an b" gives null; "hi @" gives "", which opens the picker with
        // every candidate.
        return tail.takeUnless { t -> t.any { it.isWhitespace() } }
    }

    /**
     * Replace everything from the last `@` with the mention token and a trailing
     * space; without an `@`, append the token and a space to the draft.
     */
    fun complete(draft: String, address: String): String {
        // This replaces from the last `@` without the word-start check used by activeQuery.
        val at = draft.lastIndexOf('@')
        if (at < 0) return draft + token(address) + " "
        return draft.substring(0, at) + token(address) + " "
    }
}
