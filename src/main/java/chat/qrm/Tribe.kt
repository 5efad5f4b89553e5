package chat.qrm

/**
 * A user's "tribes", rendered in one fixed order.
 *
 * Render order: verified, likely-human, live, host, then chosen tribes. The four **earned** kinds carry
 * **reserved** tags ([VERIFIED_TAG], [LIKELY_HUMAN_TAG], [LIVE_NOW_TAG], [ROOM_HOST_TAG]) that are never taken as
 * chosen tribes. **Chosen** tribes are whatever tags remain: free text.
 */
sealed class Tribe {
    object Verified : Tribe()

    object LikelyHuman : Tribe()

    object LiveNow : Tribe()

    object RoomHost : Tribe()

    data class Chosen(
        val tag: String,
    ) : Tribe()

    /**
     * True for the four objects, false only for Chosen.
     */
    val isEarned: Boolean get() = this !is Chosen

    companion object {
        const val VERIFIED_TAG = "verified"
        const val LIKELY_HUMAN_TAG = "likely human"
        const val LIVE_NOW_TAG = "live now"
        const val ROOM_HOST_TAG = "room host"

        /** The reserved earned-tribe tags (they're filtered out of chosen tribes). */
        val reserved = setOf(VERIFIED_TAG, LIKELY_HUMAN_TAG, LIVE_NOW_TAG, ROOM_HOST_TAG)

        /** All four earned tribes, in render order. */
        val earned: List<Tribe> = listOf(Verified, LikelyHuman, LiveNow, RoomHost)

        /**
         * Order a profile's tribes into the fixed precedence: the earned tribes present (verified, likely-human, live,
         * host) then the chosen ones. VERIFIED / LIKELY-HUMAN come from [tags] membership; LIVE / HOST from the
         * [live] / [hosting] flags.
         */
        fun order(
            tags: List<String>,
            live: Boolean = false,
            hosting: Boolean = false,
        ): List<Tribe> {
            val out = ArrayList<Tribe>()
            // Duplicate reserved tags still add one earned tribe each. Matching is exact and
            // case-sensitive.
            if (VERIFIED_TAG in tags) out.add(Verified)
            if (LIKELY_HUMAN_TAG in tags) out.add(LikelyHuman)
            // A "live now" or "room host" tag alone adds nothing: it is filtered out below, and
            // only the flags decide.
            if (live) out.add(LiveNow)
            if (hosting) out.add(RoomHost)
            // Chosen tags keep input order and duplicates. For example, ["dj", "verified", "live
            // now"] with live=false gives [Verified, Chosen("dj")].
            out.addAll(
                tags.filter { it !in reserved }.map(Tribe::Chosen),
            )
            return out
        }
    }
}
