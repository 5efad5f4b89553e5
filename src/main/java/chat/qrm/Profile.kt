package chat.qrm

import org.json.JSONArray
import org.json.JSONObject

/**
 * A buddy's published profile, as received.
 */
data class Profile(
    val address: String,
    val name: String,
    val tribes: List<String> = emptyList(),
    val country: String? = null,
    val cell: String? = null,
    val precision: Precision = Precision.Off,
    val showOnMap: Boolean = false,
    val audience: Audience = Audience.BuddiesOnly,
    val updatedUnixMs: Long = 0L,
    val mentionable: Boolean = false,
    val discoverable: Boolean = false,
) {
    /** The flag emoji for [country]. */
    val flag: String? get() = Flag.emoji(country)

    /** [name] decorated with [country]'s flag; also tells [Flag] whether
     *  [tribes] contains "likely human". */
    val flaggedName: String
        get() = Flag.name(country, name, "likely human" in tribes)

    companion object {
        /**
         * Read either a full message body (`{"profile": {...}}`) or a bare
         * profile object -- both shapes carry the same field names, the
         * body shape just wraps them in "profile".
         */
        fun from(json: JSONObject): Profile {
            // A missing or non-object "profile" key falls back to reading the fields from the top
            // level, so both shapes parse the same way.
            val o = json.optJSONObject("profile") ?: json
            // A missing "tribes" array yields an empty list rather than failing.
            val tribesArr = o.optJSONArray("tribes") ?: JSONArray()
            // Absent fields never throw: strings read as "", booleans as false and the timestamp
            // as 0, and an empty country or cell becomes null.
            return Profile(
                address = o.optString("address"),
                name = o.optString("name"),
                tribes = (0 until tribesArr.length()).map { tribesArr.getString(it) },
                country = o.optString("country").ifEmpty { null },
                cell = o.optString("cell").ifEmpty { null },
                precision = Precision.from(o.optString("precision")),
                showOnMap = o.optBoolean("show_on_map"),
                audience = Audience.from(o.optJSONObject("audience")),
                updatedUnixMs = o.optLong("updated_unix_ms"),
                mentionable = o.optBoolean("mentionable"),
                discoverable = o.optBoolean("discoverable"),
            )
        }
    }
}
