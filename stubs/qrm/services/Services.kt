/*
 * Stand-in for the app's HTTP services, which this machine cannot reach: the rooms gateway
 * (Gateway), the room-name bearer (RoomNames), the operator API of signed records (Signed,
 * Reserved, ProofOfLife) and the wake-push worker (WakePush). One small server on 127.0.0.1 does
 * their work from this process's state. It holds no operator key, so it has no signed record to
 * give: names are unreserved, records are not found, and proof of life is refused. A knock is
 * pushed to the registration that holds its slot; a push to this process's FirebaseMessaging
 * token starts the app's MESSAGING_EVENT service, as FCM does.
 */
package qrm.services

import android.content.Context
import android.content.Intent
import chat.qrm.Gateway
import chat.qrm.Geohash
import chat.qrm.RoomNames
import chat.qrm.Signed
import chat.qrm.WakePush
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import qrm.engine.Relay
import qrm.engine.sha256

object Services {
    private var server: HttpServer? = null

    /** The application context that a push to this process's token starts the app's service in. */
    private var app: Context? = null

    /** Wake registrations the worker holds (address, token, slots), by address. */
    val registrations = ConcurrentHashMap<String, JSONObject>()

    /** The secrets of the knocks received, in order. */
    val knocks = CopyOnWriteArrayList<String>()

    /** Starts the server once per process, pushing into [context]'s app; returns its base URL. */
    @Synchronized
    fun start(context: Context): String {
        app = context.applicationContext
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            it.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
            it.start()
            server = it
        }
        return "http://127.0.0.1:${s.address.port}"
    }

    /** Points the app's service settings at [base]. */
    fun point(base: String) {
        Gateway.BASE = base
        RoomNames.BASE = base
        Signed.api = base
        WakePush.API = base
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val get = ex.requestMethod == "GET"
        when {
            get && path == "/rooms" -> rooms(ex)
            get && path.startsWith("/rooms/names/") -> reply(ex, 404, "room name not reserved")
            get && path.startsWith("/names/") && path.endsWith("/available") -> reply(ex, 200, JSONObject().put("available", true).toString())
            !get && path.startsWith("/life/") -> reply(ex, 403, "no operator key")
            !get && path.startsWith("/push/") -> push(ex, path.removePrefix("/push/"))
            else -> reply(ex, 404, "not found")
        }
    }

    /** `GET /rooms?bbox=latLo,lonLo,latHi,lonHi`: the listed rooms whose cell centre is in the box, by cell. */
    private fun rooms(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("bbox=") }
        val box = q?.let { URLDecoder.decode(it.substring(5), "UTF-8").split(',').mapNotNull(String::toDoubleOrNull) }
        if (box?.size != 4) return reply(ex, 400, "bad bbox")
        val cells = Relay.listedRooms().filter { (cell, _) ->
            val c = Geohash.bbox(cell)
            val lat = (c[0] + c[2]) / 2
            val lon = (c[1] + c[3]) / 2
            lat in box[0]..box[2] && lon in box[1]..box[3]
        }.groupBy({ it.first }, { it.second })
        val out = JSONArray()
        for ((cell, rooms) in cells) {
            out.put(JSONObject().put("cell", cell).put("total", rooms.size).put("rooms", JSONArray(rooms)))
        }
        reply(ex, 200, out.toString())
    }

    /**
     * The wake worker. `register` and `forget` take `{public_key, registration: {address, token,
     * slots, …}, signature}`, signed over the registration's bytes by the key it carries; `wake`
     * takes `{secret}` and pushes to the registration holding the slot (the secret's SHA-256).
     */
    private fun push(ex: HttpExchange, what: String) {
        val bytes = ex.requestBody.readBytes()
        val body = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
            ?: return reply(ex, 400, "bad body")
        when (what) {
            "register", "forget" -> {
                val key = Signed.rawKey(body.optString("public_key"))
                val sig = runCatching { Base64.getDecoder().decode(body.optString("signature")) }.getOrNull()
                val signed = Signed.sliceObject("registration", bytes)
                if (key == null || sig == null || signed == null || !Signed.verify(signed, sig, key)) {
                    return reply(ex, 403, "bad signature")
                }
                val reg = body.getJSONObject("registration")
                val address = reg.optString("address").ifEmpty { return reply(ex, 400, "no address") }
                if (what == "register") registrations[address] = reg else registrations.remove(address)
            }
            "wake" -> {
                val secret = body.optString("secret").ifEmpty { return reply(ex, 400, "no secret") }
                knocks += secret
                val slot = sha256(secret.toByteArray())
                val reg = registrations.values.find { slot in WakePush.slotsJson(it.optString("slots")) }
                    ?: return reply(ex, 404, "no registration holds that slot")
                deliver(reg.optString("token"))
            }
            else -> return reply(ex, 404, "not found")
        }
        reply(ex, 200, "ok")
    }

    /** A push to [token]: one to this process's token starts the service that takes MESSAGING_EVENT. */
    private fun deliver(token: String) {
        val context = app ?: return
        if (token != FirebaseMessaging.getInstance().token.result) return
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
        val service = context.packageManager.resolveService(intent, 0)?.serviceInfo ?: return
        context.mainExecutor.execute { context.startService(intent.setClassName(context, service.name)) }
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
