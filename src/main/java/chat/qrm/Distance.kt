/*
 * Formats a distance in metres as a localized string. It uses feet and miles for a small set of
 * country codes and metres and kilometres otherwise. cellAcross turns a Precision into the width
 * of a fixed-size cell in the same units.
 */
package chat.qrm

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

internal object Distance {

  object Cell {
    const val PUBLIC_METRES = 4900.0
    const val FINE_METRES = 150.0
  }

  val imperialCountries = setOf("US", "LR", "MM")

  /**
   * Null input, or any code that is not two letters, falls back to metric. The match ignores case,
   * so "us" counts.
   */
  fun usesImperial(country: String?): Boolean =
    country?.length == 2 && country.uppercase(Locale.ROOT) in imperialCountries

  fun format(metres: Double, country: String?): String =
    if (usesImperial(country)) imperial(metres) else metric(metres)

  fun cellAcross(precision: Precision, country: String?): String? = when (precision) {
    Precision.City -> format(Cell.PUBLIC_METRES, country)
    Precision.Neighborhood -> format(Cell.FINE_METRES, country)
    else -> null
  }

  private fun metric(metres: Double): String = when {
    // Under 1 km the value is rounded to the nearest 10 m, so 437 becomes "440 m". Above that, one
    // decimal is kept below 10 km, so 4900 becomes "4.9 km".
    metres < 1000 -> "${number((metres / 10).roundToLong() * 10.0)} m"
    else -> "${number(metres / 1000.0, if (metres / 1000.0 < 10) 1 else 0)} km"
  }

  private fun imperial(metres: Double): String {
    val feet = metres / 0.3048
    return when {
      feet < 1500 -> "${number((feet / 10).roundToLong() * 10.0)} ft"
      else -> "${number(metres / 1609.344, if (metres / 1609.344 < 10) 1 else 0)} mi"
    }
  }

  /**
   * Grouping and the decimal separator follow the default locale, and trailing zeros are dropped
   * because the minimum fraction digits are zero.
   */
  private fun number(value: Double, decimals: Int = 0): String =
    NumberFormat.getNumberInstance(Locale.getDefault()).run {
      maximumFractionDigits = decimals
      minimumFractionDigits = 0
      format(value)
    }
}
