/*
 * Plays short vibrations on the default vibrator from VibratorManager. Every method does nothing
 * when that service is missing or the device has no vibrator.
 */
package chat.qrm

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

internal object Haptics {
  fun tap(context: Context, force: Float) {
    val vibrator = motor(context) ?: return
    // Force is clamped to 0.2 to 1 before scaling, so 0.5 gives amplitude 127. Vibrators without
    // amplitude control use the system default.
    val amplitude = if (vibrator.hasAmplitudeControl()) {
      (force.coerceIn(0.2f, 1f) * 255).toInt().coerceIn(1, 255)
    } else VibrationEffect.DEFAULT_AMPLITUDE
    vibrator.vibrate(
      VibrationEffect.createOneShot(
        (20 + 40 * force.coerceIn(0f, 1f)).toLong(), amplitude,
      ),
    )
  }

  fun success(context: Context) {
    motor(context)?.vibrate(
      VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK),
    )
  }

  fun failure(context: Context) {
    // A fixed 60 ms pulse at amplitude 110.
    motor(context)?.vibrate(VibrationEffect.createOneShot(60, 110))
  }

  private fun motor(context: Context): Vibrator? =
    (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
      ?.defaultVibrator
      ?.takeIf(Vibrator::hasVibrator)
}
