/*
 * Runs a passkey-based liveness check against a server and caches the signed results per address
 * as Compose state. setUp registers a credential through CredentialManager when the server reports
 * none, then hands over to prove. Both prove and pulse go through assertRaw, which runs the begin,
 * credential prompt and finish round trip and returns the server's body. parse turns that body
 * into a LifeRecord, and isLikelyHuman, record and check then test it for expiry, address and
 * binding. setUp, prove and pulse return early while busy is set, and pending carries a failed
 * assertion's outcome to settle, which publishes problem and outcome.
 */
package chat.qrm

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ProofOfLife {
    const val RELYING_PARTY = "relying-party.example"
    const val TRIBE = "likely human"
    private const val PREFS = "qrm-life"

    enum class Outcome { Passed, Failed, Cancelled }

    data class LifeRecord(
        val address: String,
        val likelyHuman: Boolean,
        val boundTo: String?,
        val nonce: String?,
        val assertedUnixMs: Long,
        val expiresUnixMs: Long,
        val goodForMs: Long,
    ) {
        /**
         * Current only when likelyHuman is set and the expiry is still ahead; a missing expiry
         * parses as 0, so that record is never current.
         */
        fun isCurrent(): Boolean = likelyHuman && System.currentTimeMillis() < expiresUnixMs
    }

    var registered by mutableStateOf(false)
        private set
    /**
     * Keyed by address; refresh removes an entry whenever the server gives no matching record, and
     * expired entries stay until then.
     */
    val records = mutableStateMapOf<String, LifeRecord>()
    var busy by mutableStateOf(false)
        private set
    var problem by mutableStateOf<String?>(null)
        private set
    var outcome by mutableStateOf<Outcome?>(null)
        private set
    var passes by mutableStateOf(0)
        private set

    /**
     * Nonces already accepted by check, held in memory only, so a given pulse passes check once
     * per process.
     */
    private val spent = ConcurrentHashMap.newKeySet<String>()
    /**
     * Addresses with a refresh running; a second refresh for the same address returns at once
     * instead of fetching twice.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    // Outcome and message reported when the last assertion produced no record.
    private var pending: Pair<Outcome, String?> = Outcome.Failed to "Proof of Life failed."

    /**
     * Reads fields only when Signed.record, given declared, returns an object. Missing fields fall
     * to the opt defaults (empty string, false, 0), and empty bound_to or nonce become null.
     */
    fun parse(body: ByteArray): LifeRecord? {
        val o = Signed.record(body, "life", ::declared) ?: return null
        val bound = o.optString("bound_to").takeIf { it.isNotEmpty() }
        val nonce = o.optString("nonce").takeIf { it.isNotEmpty() }
        return LifeRecord(
            address = o.optString("address"),
            likelyHuman = o.optBoolean("likely_human"),
            boundTo = bound,
            nonce = nonce,
            assertedUnixMs = o.optLong("asserted_unix_ms"),
            expiresUnixMs = o.optLong("expires_unix_ms"),
            goodForMs = o.optLong("good_for_ms"),
        )
    }

    // Rebuilds the record's fields as JSON bytes in a fixed order.
    private fun declared(o: JSONObject): ByteArray? {
        // No address means no rebuilt bytes, which makes parse return null through Signed.record.
        val address = o.optString("address").takeIf { it.isNotEmpty() } ?: return null
        val bound = o.optString("bound_to").takeIf { it.isNotEmpty() }
        val nonce = o.optString("nonce").takeIf { it.isNotEmpty() }
        val sb = StringBuilder("{\"address\":\"").append(address).append("\"")
        sb.append(",\"likely_human\":").append(o.optBoolean("likely_human"))
        // bound_to and nonce are written only when non-empty, so an unbound record rebuilds
        // without those keys, while the three numbers are always written, as 0 when absent.
        if (bound != null) sb.append(",\"bound_to\":\"").append(bound).append("\"")
        if (nonce != null) sb.append(",\"nonce\":\"").append(nonce).append("\"")
        sb.append(",\"asserted_unix_ms\":").append(o.optLong("asserted_unix_ms"))
        sb.append(",\"expires_unix_ms\":").append(o.optLong("expires_unix_ms"))
        sb.append(",\"good_for_ms\":").append(o.optLong("good_for_ms"))
        sb.append("}")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * An address with no cached entry gives null, which is not true, so the answer is false.
     */
    fun isLikelyHuman(address: String): Boolean = records[address]?.isCurrent() == true

    /**
     * Hides an expired record without removing it from records.
     */
    fun record(address: String): LifeRecord? = records[address]?.takeIf { it.isCurrent() }

    /**
     * Reads the per-address flag written by remember; an address never stored reads as false.
     */
    fun adopt(context: Context, address: String) {
        registered = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("registered:$address", false)
    }

    /**
     * Fetches only when there is no cached record or it has stopped being current.
     */
    suspend fun ensure(address: String) {
        if (address.isEmpty()) return
        if (records[address]?.isCurrent() != true) refresh(address)
    }

    suspend fun refresh(address: String) {
        withContext(Dispatchers.IO) {
            // add returns false when this address is already being refreshed; the finally below
            // frees the slot even when the fetch or parse throws.
            if (address.isEmpty() || !inFlight.add(address)) return@withContext
            try {
                val fresh = Signed.get("/life/${escape(address)}")?.let { parse(it) }
                withContext(Dispatchers.Main) {
                    // A record is kept only if it names the requested address; a failed fetch or a
                    // mismatch drops the cached entry. The map is changed on Main because the UI
                    // observes it.
                    if (fresh != null && fresh.address == address) records[address] = fresh
                    else records.remove(address)
                }
            } finally {
                inFlight.remove(address)
            }
        }
    }

    suspend fun setUp(activity: ComponentActivity, address: String) {
        // Clearing problem and outcome first means the UI shows only this attempt's result.
        if (address.isEmpty() || busy) return
        busy = true
        problem = null
        outcome = null
        try {
            // Skips credential creation when the server already knows this address. busy must be
            // cleared before prove, since prove returns at once while busy is set.
            if (alreadyRegistered(address)) {
                remember(activity, address, true)
                busy = false
                prove(activity, address)
                return
            }
            val begin = beginJson("/life/register/begin", JSONObject().put("address", address))
                ?: error("register/begin")
            val session = begin.optString("session")
            val publicKey = begin.optJSONObject("options")?.optJSONObject("publicKey")
                ?: error("options")
            val manager = CredentialManager.create(activity)
            val response = manager.createCredential(
                activity,
                CreatePublicKeyCredentialRequest(publicKey.toString()),
            ) as CreatePublicKeyCredentialResponse
            val body = JSONObject()
                .put("session", session)
                .put("credential", JSONObject(response.registrationResponseJson))
            // A null finish reply fails setup before the registered flag is saved.
            withContext(Dispatchers.IO) { Signed.post("/life/register/finish", body) } ?: error("register/finish")
            remember(activity, address, true)
            busy = false
            prove(activity, address)
        } catch (e: CreateCredentialCancellationException) {
            busy = false
            settle(activity, Outcome.Cancelled, "The likely human chip request was cancelled.")
        } catch (e: Throwable) {
            busy = false
            settle(activity, Outcome.Failed, "Proof of Life failed.")
        } finally {
            // prove has already cleared busy on the success path; this covers the remaining exits.
            busy = false
        }
    }

    suspend fun prove(activity: ComponentActivity, address: String) {
        // Requires registered, which only adopt or remember set.
        if (address.isEmpty() || !registered || busy) return
        busy = true
        problem = null
        outcome = null
        try {
            val got = assert(activity, address, boundTo = null)
            // A null result means assert or assertRaw has stored the outcome and message in
            // pending.
            if (got == null) settle(activity, pending.first, pending.second)
            else {
                records[address] = got
                settle(activity, Outcome.Passed, null)
            }
        } finally {
            busy = false
        }
    }

    /**
     * Runs an assertion bound to the receiving address and returns the body as text, to be passed
     * on and accepted by check.
     */
    suspend fun pulse(activity: ComponentActivity, from: String, to: String): String? {
        if (from.isEmpty() || to.isEmpty() || !registered || busy) return null
        busy = true
        problem = null
        outcome = null
        try {
            val bytes = assertRaw(activity, from, to)
            if (bytes == null) {
                settle(activity, pending.first, pending.second)
                return null
            }
            val got = parse(bytes)
            // The nonce is required here because check rejects a pulse without one.
            if (got == null || got.address != from || got.boundTo != to || got.nonce == null) {
                settle(activity, Outcome.Failed, "The pulse could not be sent.")
                return null
            }
            records[from] = got
            settle(activity, Outcome.Passed, null)
            // Returns the exact body so check can parse the same bytes again.
            return String(bytes, Charsets.UTF_8)
        } finally {
            busy = false
        }
    }

    /**
     * For example, a pulse from A bound to B passes when checked with from A and to B. The same
     * text checked again fails at spent.add, because its nonce was recorded on the first pass; a
     * nonce is recorded only after every other test has passed.
     */
    fun check(pulse: String, from: String, to: String): LifeRecord? {
        val got = parse(pulse.toByteArray(Charsets.UTF_8)) ?: return null
        if (!got.isCurrent() || got.address != from || got.boundTo != to) return null
        val nonce = got.nonce ?: return null
        if (!spent.add(nonce)) return null
        return got
    }

    /**
     * Drops the cached record but keeps the registered flag; forget clears both.
     */
    fun endSession(address: String) {
        records.remove(address)
    }

    fun forget(context: Context, address: String) {
        remember(context, address, false)
        records.remove(address)
    }

    private fun settle(context: Context, got: Outcome, message: String?) {
        problem = message
        outcome = got
        when (got) {
            Outcome.Passed -> {
                // passes counts successful proofs and pulses since the process started.
                passes += 1
                Haptics.success(context)
                Sound.Proven.play()
            }
            Outcome.Failed -> Haptics.failure(context)
            // A cancellation sets outcome and problem but gives no haptic or sound.
            Outcome.Cancelled -> {}
        }
    }

    private suspend fun assert(activity: ComponentActivity, address: String, boundTo: String?): LifeRecord? {
        val bytes = assertRaw(activity, address, boundTo) ?: return null
        val got = parse(bytes)
        if (got == null || got.address != address) {
            // Transport failures set pending in assertRaw, while this covers a reply that would
            // not parse or named another address.
            pending = Outcome.Failed to "Proof of Life failed."
            return null
        }
        return got
    }

    private suspend fun assertRaw(activity: ComponentActivity, address: String, boundTo: String?): ByteArray? {
        try {
            val begin = beginJson(
                "/life/assert/begin",
                JSONObject().put("address", address).apply {
                    // bound_to is sent only for pulses; prove passes null.
                    if (boundTo != null) put("bound_to", boundTo)
                },
            ) ?: error("assert/begin")
            val session = begin.optString("session")
            val publicKey = begin.optJSONObject("options")?.optJSONObject("publicKey")
                ?: error("options")
            val manager = CredentialManager.create(activity)
            // getCredential shows the system passkey prompt, and a cancel there lands in the first
            // catch below.
            val credential = manager.getCredential(
                context = activity,
                request = GetCredentialRequest(
                    listOf(GetPublicKeyCredentialOption(publicKey.toString())),
                ),
            ).credential as PublicKeyCredential
            val body = JSONObject()
                .put("session", session)
                .put("credential", JSONObject(credential.authenticationResponseJson))
            // A null finish reply throws and is reported by the catch as a failure.
            return withContext(Dispatchers.IO) { Signed.post("/life/assert/finish", body) } ?: error("assert/finish")
        } catch (e: GetCredentialCancellationException) {
            pending = Outcome.Cancelled to "The likely human chip request was cancelled."
            return null
        } catch (e: Throwable) {
            // The message depends on the caller: a null boundTo means prove, any other value means
            // pulse.
            pending = Outcome.Failed to
                if (boundTo == null) "Proof of Life failed." else "The pulse could not be sent."
            return null
        }
    }

    /**
     * Null when the post returns nothing or its body is not a JSON object.
     */
    private suspend fun beginJson(path: String, body: JSONObject): JSONObject? =
        withContext(Dispatchers.IO) {
            val bytes = Signed.post(path, body) ?: return@withContext null
            runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
        }

    /**
     * Any failed fetch or parse counts as not registered, so setUp goes on to create a new
     * credential.
     */
    private suspend fun alreadyRegistered(address: String): Boolean = withContext(Dispatchers.IO) {
        val bytes = Signed.get("/life/${escape(address)}/registered") ?: return@withContext false
        runCatching { JSONObject(String(bytes, Charsets.UTF_8)).optBoolean("registered") }.getOrDefault(false)
    }

    /**
     * Saves the flag under the same per-address key that adopt reads, and mirrors it into
     * registered.
     */
    private fun remember(context: Context, address: String, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("registered:$address", value).apply()
        registered = value
    }

    /**
     * Keeps letters and digits only, so "ab-12.c" becomes "ab12c" in the request path.
     */
    private fun escape(address: String): String = address.filter { it.isLetterOrDigit() }
}
