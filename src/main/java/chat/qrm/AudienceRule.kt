/*
 * Models who may see a channel as one of four rule kinds, converting each to a spec string and to
 * and from a JSON object keyed by "t". Parsing returns null for an unknown or missing type.
 */
package chat.qrm

import org.json.JSONObject

/** A channel's audience, serialised as { "t": <type>, ... }. */
sealed class AudienceRule {
    object Buddies : AudienceRule()
    data class Tribe(val tag: String) : AudienceRule()
    data class Address(val address: String) : AudienceRule()
    data class Room(val roomId: String) : AudienceRule()

    /** The rule as a spec string, such as "room:<id>". */
    val spec: String
        get() = when (this) {
            is Buddies -> "buddies"
            is Tribe -> "tribe:$tag"
            is Address -> "addr:$address"
            is Room -> "room:$roomId"
        }

    /** Whether this rule is enforced; tribe rules are not. */
    val enforced: Boolean get() = this !is Tribe

    fun toJson(): JSONObject = when (this) {
        is Buddies -> JSONObject().put("t", "buddies")
        is Tribe -> JSONObject().put("t", "tribe").put("tribe", tag)
        is Address -> JSONObject().put("t", "address").put("address", address)
        is Room -> JSONObject().put("t", "room").put("room_id", roomId)
    }

    companion object {
        /**
         * Missing fields become empty strings through optString. A room id is read from "room_id"
         * first and falls back to "roomId" only when that is empty.
         */
        fun from(json: JSONObject): AudienceRule? = when (json.optString("t")) {
            "buddies" -> Buddies
            "tribe" -> Tribe(json.optString("tribe"))
            "address" -> Address(json.optString("address"))
            "room" -> Room(json.optString("room_id").ifEmpty { json.optString("roomId") })
            else -> null
        }
    }
}
