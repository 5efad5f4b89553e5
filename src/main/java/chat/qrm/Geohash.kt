/*
 * Encodes a latitude and longitude as a base-32 geohash and decodes a hash back into its bounding
 * box. Both directions halve the longitude and latitude ranges in turn, starting with longitude.
 * The box comes back as latLo, lonLo, latHi, lonHi, the DoubleArray shape that Gateway.rooms
 * takes.
 */
package chat.qrm

internal object Geohash {

  private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

  fun encode(lat: Double, lon: Double, length: Int = 5): String {
    var latLo = -90.0
    var latHi = 90.0
    var lonLo = -180.0
    var lonHi = 180.0
    var evenBit = true
    val out = StringBuilder()
    while (out.length < length) {
      var idx = 0
      // Each character packs five bits, most significant first. Because the bits alternate, the
      // first character takes three longitude halvings and two latitude halvings.
      repeat(5) { shift ->
        if (evenBit) {
          val mid = (lonLo + lonHi) / 2
          if (lon >= mid) { idx = idx or (1 shl (4 - shift)); lonLo = mid } else lonHi = mid
        } else {
          val mid = (latLo + latHi) / 2
          if (lat >= mid) { idx = idx or (1 shl (4 - shift)); latLo = mid } else latHi = mid
        }
        evenBit = !evenBit
      }
      out.append(BASE32[idx])
    }
    return out.toString()
  }

  fun bbox(hash: String): DoubleArray {
    var latLo = -90.0
    var latHi = 90.0
    var lonLo = -180.0
    var lonHi = 180.0
    var evenBit = true
    for (ch in hash) {
      val idx = BASE32.indexOf(ch)
      // Masks 16 down to 1 read the bits in the same order encode wrote them.
      for (shift in intArrayOf(16, 8, 4, 2, 1)) {
        if (evenBit) {
          val mid = (lonLo + lonHi) / 2
          if (idx and shift != 0) lonLo = mid else lonHi = mid
        } else {
          val mid = (latLo + latHi) / 2
          if (idx and shift != 0) latLo = mid else latHi = mid
        }
        evenBit = !evenBit
      }
    }
    // Five characters give 13 longitude halvings and 12 latitude halvings, so the box is about
    // 0.044 degrees on each side. An empty hash returns the whole globe.
    return doubleArrayOf(latLo, lonLo, latHi, lonHi)
  }
}
