/*
 * Synthesizes short UI sounds as 16-bit mono PCM at 44,100 Hz and plays them through AudioTrack.
 * play renders each sound on first use and caches the samples, then builds a new static-mode track
 * on every call. That track frees itself at the end marker. render shapes each sample with a
 * shared attack and decay envelope.
 */
package chat.qrm

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/** 16-bit mono PCM at 44.1k → AudioTrack, each sound rendered once and cached. */
internal object Synth {
    private const val RATE = 44100
    /**
     * Filled lazily by play. Because render mixes in random noise, the cached buffer fixes one
     * noise pattern that every later playback of that sound repeats.
     */
    private val cache: MutableMap<Sound, ShortArray> = LinkedHashMap()

    fun play(sound: Sound) {
        val pcm = cache.getOrPut(sound) { render(sound) }
        // The buffer size is in bytes, so it is two per 16-bit sample. Static mode needs the whole
        // clip written before play.
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(pcm.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
        track.write(pcm, 0, pcm.size)
        // The marker is counted in frames, and with mono audio one frame is one sample. It fires
        // at the last sample, and the listener then releases the track.
        track.setNotificationMarkerPosition(pcm.size)
        track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            override fun onMarkerReached(t: AudioTrack) { t.release() }
            override fun onPeriodicNotification(t: AudioTrack) {}
        })
        track.play()
    }

    private fun render(sound: Sound): ShortArray {
        val dur = when (sound) {
            Sound.BuddyIn, Sound.BuddyOut -> 0.42
            Sound.Sent, Sound.Received -> 0.16
            Sound.Proven -> 0.56
        }
        // For example, BuddyIn gives 44100 × 0.42 = 18522 samples, Sent gives 7056, and Proven
        // gives 24696.
        val n = (RATE * dur).toInt()
        val out = ShortArray(n)
        var filtered = 0.0
        for (i in 0 until n) {
            val t = i.toDouble() / RATE
            val u = t / dur
            val s = when (sound) {
                Sound.BuddyIn, Sound.BuddyOut -> {
                    // low-passed noise with a sweeping cutoff over a decaying thud and a steady tone
                    val fc = if (sound == Sound.BuddyIn) 420.0 + 1500.0 * u else 1900.0 - 1500.0 * u
                    // This is a one-pole low-pass coefficient. filtered starts at 0 and carries
                    // over between samples. BuddyIn sweeps the cutoff from 420 to 1920 Hz, and
                    // BuddyOut from 1900 to 400 Hz.
                    val alpha = 1.0 - exp(-2 * Math.PI * fc / RATE)
                    filtered += alpha * (Random.nextDouble(-1.0, 1.0) - filtered)
                    val thud = sin(2 * Math.PI * 96.0 * t) * exp(-14.0 * t)
                    val tone = sin(2 * Math.PI * (if (sound == Sound.BuddyIn) 540.0 else 380.0) * t)
                    filtered * 0.5 + thud * 0.45 + tone * 0.18
                }
                Sound.Sent, Sound.Received -> {
                    // soft up/down sine chirp with a light second partial
                    val f0 = if (sound == Sound.Sent) 880.0 else 660.0
                    // Sent rises from 880 to 1188 Hz, while Received falls from 891 to 660 Hz.
                    val f = f0 * (if (sound == Sound.Sent) 1 + 0.35 * u else 1.35 - 0.35 * u)
                    sin(2 * Math.PI * f * t) * 0.6 + sin(4 * Math.PI * f * t) * 0.2
                }
                Sound.Proven -> {
                    // two decaying tones a fifth apart, the second starting at 0.13 s
                    val p1 = (sin(2 * Math.PI * 587.33 * t) * 0.5 + sin(2 * Math.PI * 1174.66 * t) * 0.125) * exp(-5.2 * t)
                    val dt = t - 0.13
                    var hit = p1
                    if (dt >= 0) hit += (sin(2 * Math.PI * 880.0 * dt) * 0.64 + sin(2 * Math.PI * 1760.0 * dt) * 0.185) * exp(-2.2 * dt)
                    hit
                }
            }
            // A linear 6 ms attack (about 265 samples) times a decay that reaches 0 at the end.
            // The result is scaled to half of full range and clamped.
            val env = min(1.0, t / 0.006) * (1.0 - u).pow(2.2)
            out[i] = (s * env * 0.5 * Short.MAX_VALUE).coerceIn(-32768.0, 32767.0).toInt().toShort()
        }
        return out
    }
}
