package chat.qrm

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Buddies, identified by address, plus the related user settings. Everything
 * is kept on the phone in SharedPreferences.
 */
class BuddyStore(context: Context) {

    /**
     * Application context, so the shared singleton never holds on to an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("qrm", Context.MODE_PRIVATE)

    /**
     * Missing or malformed JSON starts with an empty list instead of throwing.
     */
    var buddies by mutableStateOf(decode(prefs.getString(KEY, "[]").orEmpty()))
        private set

    /** Persisted "only buddy content" setting. Default off. */
    var onlyBuddyContent by mutableStateOf(prefs.getBoolean(ONLY_BUDDY_CONTENT_KEY, false))
        private set

    fun onlyBuddyContent(on: Boolean) {
        onlyBuddyContent = on
        prefs.edit().putBoolean(ONLY_BUDDY_CONTENT_KEY, on).apply()
    }

    /** Whether content from [from] is shown to [me]: with only buddy content on, just mine and my buddies'. */
    fun showsContentFrom(from: String, me: String): Boolean =
        !onlyBuddyContent || from == me || buddies.any { it.address == from }

    /**
     * Add a new buddy by address (no-op if already added). The list stays
     * sorted by address, ignoring case.
     */
    fun add(address: String) {
        // The duplicate check is case-sensitive, while sorting ignores case.
        if (buddies.any { it.address == address }) return
        // Sorting by lowercase puts "bob" before "Carol", not after it.
        buddies = (buddies + Buddy(address)).sortedBy { it.address.lowercase() }
        persist()
    }

    /** Whether requests from unknown addresses are accepted. Default on. */
    var acceptUnknown by mutableStateOf(prefs.getBoolean(ACCEPT_KEY, true))
        private set

    fun acceptRequests(on: Boolean) {
        acceptUnknown = on
        prefs.edit().putBoolean(ACCEPT_KEY, on).apply()
    }

    /** Persisted "stay online" setting. Default off. */
    var stayOnline by mutableStateOf(prefs.getBoolean(STAY_KEY, false))
        private set

    fun stayOnline(on: Boolean) {
        stayOnline = on
        prefs.edit().putBoolean(STAY_KEY, on).apply()
    }

    /** The user's own name, stored as plain settings data on this phone. */
    var myName by mutableStateOf(prefs.getString(NAME_KEY, "").orEmpty())
        private set

    fun myName(name: String) {
        myName = name
        prefs.edit().putString(NAME_KEY, name).apply()
    }

    fun remove(buddy: Buddy) {
        // List minus uses equals, so a buddy that isn't present leaves the list unchanged but
        // still persists.
        buddies = buddies - buddy
        persist()
    }

    /**
     * DEMO — add or remove the shared [Demo.buddy] depending on [on]. Only
     * ever touches the demo account; other buddies are never affected.
     */
    fun setDemo(on: Boolean) {
        val me = Demo.buddy.address
        val present = buddies.any { it.address == me }
        // The stored Buddy is looked up because remove() matches on both fields.
        if (on && !present) add(me)
        else if (!on && present) remove(buddies.first { it.address == me })
    }

    private fun persist() {
        val arr = JSONArray()
        buddies.forEach { b ->
            arr.put(JSONObject().put("name", b.legacyNickname).put("address", b.address))
        }
        // The state is already updated, and apply() writes to disk in the background.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * One bad entry, such as a missing address, empties the whole decoded list.
     */
    private fun decode(raw: String): List<Buddy> =
        runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing name becomes an empty nickname.
                Buddy(o.getString("address"), o.optString("name"))
            }
        }.getOrElse { emptyList() }

    companion object {
        private const val KEY = "buddies"
        private const val ONLY_BUDDY_CONTENT_KEY = "onlyBuddyContent"
        private const val ACCEPT_KEY = "acceptUnknown"
        private const val STAY_KEY = "stayOnline"
        private const val NAME_KEY = "myName"

        @Volatile private var shared: BuddyStore? = null

        /**
         * Double-checked locking, so concurrent callers share the first instance created.
         */
        fun shared(context: Context): BuddyStore =
            shared ?: synchronized(this) { shared ?: BuddyStore(context).also { shared = it } }
    }
}
