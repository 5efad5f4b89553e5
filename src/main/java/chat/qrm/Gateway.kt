/*
 * Fetches the rooms for a bounding box over HTTP on the IO dispatcher and parses the JSON array it
 * gets back into Cell values. Any network, HTTP or parse failure is caught inside runCatching and
 * returned as a failed Result instead of being thrown.
 */
package chat.qrm

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal object Gateway {
  /** Base URL that every request is sent to. */
  var BASE = "https://api.rooms.example"

  data class Cell(val cell: String, val total: Int, val rooms: List<RoomInfo>)

  /**
   * Each element of bbox is written into the query in array order, joined by commas.
   */
  suspend fun rooms(bbox: DoubleArray): Result<List<Cell>> = withContext(Dispatchers.IO) {
    runCatching {
      // Locale.ROOT keeps the decimal separator a dot in every locale, so 51.5 becomes "51.5000".
      val box = bbox.joinToString(",") { "%.4f".format(Locale.ROOT, it) }
      val conn = (URL("$BASE/rooms?bbox=$box").openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 8_000
        setRequestProperty("User-Agent", "qrm-android/0.1")
      }
      // The finally block disconnects even when reading throws. An HTTP error status makes
      // inputStream throw, and that ends up in the Result.
      val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
      val cells = JSONArray(body)
      (0 until cells.length()).map { i ->
        val o = cells.getJSONObject(i)
        // A missing rooms array gives an empty list, and a missing cell or total falls back to the
        // opt defaults.
        val rs = o.optJSONArray("rooms") ?: JSONArray()
        Cell(
          o.optString("cell"),
          o.optInt("total"),
          (0 until rs.length()).map { RoomInfo.from(rs.getJSONObject(it)) },
        )
      }
    }
  }
}
