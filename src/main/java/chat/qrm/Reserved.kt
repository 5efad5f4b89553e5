package chat.qrm

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** In-process reserved-name lookup with a 60-min miss cache, fetched from
 *  `GET /verified/{addr}`. */
object Reserved {
    data class Name(val address: String, val name: String, val verifiedUntil: Long) {
        fun isCurrent(): Boolean = System.currentTimeMillis() < verifiedUntil
    }

    /**
     * A null record marks a miss, and fetched times the miss TTL.
     */
    private data class Entry(val record: Name?, val fetched: Long)

    /**
     * Written only on Main by refresh, so Compose readers see updates.
     */
    private val entries = mutableStateMapOf<String, Entry>()
    /**
     * Guarded by synchronizing on itself, because refresh runs on IO threads.
     */
    private val inFlight = mutableSetOf<String>()
    private const val MISS_TTL_MS = 60L * 60L * 1000L

    /**
     * An expired record reads as null, the same as a miss.
     */
    fun record(address: String): Name? =
        entries[address]?.record?.takeIf { it.isCurrent() }

    /** Returns at once for a current record or a recent miss; otherwise fetches. */
    suspend fun ensure(address: String) {
        if (address.isEmpty()) return
        entries[address]?.let { e ->
            if (e.record?.isCurrent() == true) return
            // An expired record is fetched again at once. Only misses wait out the TTL.
            if (e.record == null && System.currentTimeMillis() - e.fetched < MISS_TTL_MS) return
        }
        refresh(address)
    }

    /** Force a fresh fetch, ignoring the 60-min miss cache. Dedupes via `inFlight`. */
    suspend fun refresh(address: String) = withContext(Dispatchers.IO) {
        // A concurrent refresh for the same address returns at once without waiting for the
        // result.
        synchronized(inFlight) { if (!inFlight.add(address)) return@withContext }
        try {
            // Keep only letters and digits so the address can't alter the request path.
            val safe = address.filter { it.isLetterOrDigit() }
            val body = Signed.get("/verified/$safe")
            // A record naming another address, for example after filtering changed the path, is
            // cached as a miss.
            val parsed = body?.let(::parse)?.takeIf { it.address == address }
            withContext(Dispatchers.Main) {
                entries[address] = Entry(parsed, System.currentTimeMillis())
            }
        } finally {
            // Runs even when the fetch throws, so later refreshes are not blocked.
            synchronized(inFlight) { inFlight.remove(address) }
        }
    }

    /** Extracts the verification record from a signed response body. */
    internal fun parse(body: ByteArray): Name? {
        val rec = Signed.record(body, "verification") ?: return null
        val address = rec.optString("address")
        val name = rec.optString("name")
        // A missing field gives 0, so the record is never current.
        val verifiedUntil = rec.optLong("verified_until")
        return Name(address, name, verifiedUntil)
    }

    /** Wraps GET /names/{name}/available. Returns (available, reason); the name is
     *  stripped to letters and digits before it goes into the path. */
    suspend fun availability(name: String): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        val safe = name.filter { it.isLetterOrDigit() }
        // A failed fetch or unparsable JSON reports unavailable with no reason.
        val body = Signed.get("/names/$safe/available") ?: return@withContext false to null
        val rec = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull()
            ?: return@withContext false to null
        val available = rec.optBoolean("available")
        val reason = rec.optString("reason").takeIf { it.isNotEmpty() }
        available to reason
    }
}
