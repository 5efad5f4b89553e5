/*
 * Models who may see something: either everyone, or a list of rules where any one match admits a
 * viewer. A Viewer describes the person asking, and admits checks it against the rules, letting
 * through an owner whose address matches. The derived properties expose the rules as spec strings,
 * an enforced flag and tribe tags. toJson and from convert to and from a JSON object tagged by
 * "t".
 */
package chat.qrm

import org.json.JSONArray
import org.json.JSONObject

/** Audience values and the rules for whom they admit. */
sealed class Audience {
    object Everyone : Audience()
    /**
     * An empty rule list admits nobody but the owner, because any over an empty list is false.
     */
    data class Rules(val rules: List<AudienceRule>) : Audience()

    data class Viewer(
        val address: String? = null,
        val isBuddy: Boolean = false,
        val rooms: Set<String> = emptySet(),
        val claims: List<String> = emptyList(),
    )

    val specs: List<String>
        get() = when (this) {
            is Everyone -> listOf("public")
            is Rules -> rules.map { it.spec }
        }

    val ruleList: List<AudienceRule>
        get() = (this as? Rules)?.rules ?: emptyList()

    /**
     * An empty Rules list counts as enforced, because all over an empty list is true.
     */
    val enforced: Boolean
        get() = when (this) {
            is Everyone -> true
            is Rules -> rules.all { it.enforced }
        }

    val tribes: List<String>
        get() = ruleList.filterIsInstance<AudienceRule.Tribe>().map { it.tag }

    fun specsJson(): String = JSONArray(specs).toString()

    fun toJson(): JSONObject = when (this) {
        is Everyone -> JSONObject().put("t", "public")
        is Rules -> JSONObject()
            .put("t", "rules")
            .put("rules", JSONArray().also { array -> rules.forEach { rule -> array.put(rule.toJson()) } })
    }

    /** The owner is always admitted; otherwise any matching rule admits the viewer. */
    fun admits(viewer: Viewer, owner: String): Boolean {
        // A null address never matches the owner, so an anonymous viewer is judged only by the
        // rules.
        if (viewer.address != null && viewer.address == owner) return true
        return when (this) {
            is Everyone -> true
            is Rules -> rules.any { rule ->
                when (rule) {
                    is AudienceRule.Buddies -> viewer.isBuddy
                    is AudienceRule.Address -> viewer.address == rule.address
                    is AudienceRule.Room -> viewer.rooms.contains(rule.roomId)
                    is AudienceRule.Tribe -> viewer.claims.contains(rule.tag)
                }
            }
        }
    }

    companion object {
        val BuddiesOnly: Audience = Rules(listOf(AudienceRule.Buddies))

        fun from(json: JSONObject?): Audience {
            // A missing object, or an absent or unknown "t", is read as buddies-only rather than
            // public.
            if (json == null) return BuddiesOnly
            return when (json.optString("t")) {
                "public" -> Everyone
                "rules" -> {
                    // A missing "rules" array yields Rules with no entries, which admits only the
                    // owner.
                    val array = json.optJSONArray("rules") ?: JSONArray()
                    // mapNotNull drops entries for which AudienceRule.from returns null, so three
                    // entries with one unrecognised become Rules of two. getJSONObject throws if
                    // an element is not an object.
                    Rules((0 until array.length()).mapNotNull { AudienceRule.from(array.getJSONObject(it)) })
                }
                else -> BuddiesOnly
            }
        }
    }
}
