package chat.qrm

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Moves a room call's audio.
 *
 * The microphone goes to [QRMBridge.roomAudioPush], and what
 * [QRMBridge.roomAudioPull] hands back is played, both in frames of [FRAME]
 * samples. The two directions run on their own threads because each blocks on
 * its own half of the device.
 */
class RoomAudio(
    private val context: Context,
    private val bridge: QRMBridge,
) {
    private val running = AtomicBoolean(false)

    private var recorder: Thread? = null
    private var player: Thread? = null

    /**
     * How loud the audio being played is right now, 0..1 (RMS of the last
     * pulled frame). Written by the play thread.
     */
    @Volatile
    var level: Float = 0f
        private set

    /** Begins moving audio in whichever directions are asked for. */
    fun start(mic: Boolean, speaker: Boolean) {
        // The flag gates a whole start/stop cycle, so a second start while running is ignored and
        // no extra threads appear. After stop, start works again.
        if (!running.compareAndSet(false, true)) return
        if (speaker) {
            player = Thread({ playLoop() }, "qrm-room-speaker").also { it.start() }
        }
        if (mic) {
            recorder = Thread({ recordLoop() }, "qrm-room-mic").also { it.start() }
        }
    }

    fun stop() {
        // Clearing the flag first lets each loop leave after its current blocking read or write.
        // Each join waits at most 500 ms, so stop can return while a thread is still finishing.
        running.set(false)
        recorder?.join(500)
        recorder = null
        player?.join(500)
        player = null
    }

    // ---- The microphone -------------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun recordLoop() {
        val floor = AudioRecord.getMinBufferSize(
            RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // The size is in bytes: FRAME * 8 = 7680 bytes, four 20 ms frames of 16-bit mono, unless
        // the device minimum is larger. Without record permission the mic side simply does not
        // run.
        val recorder = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(floor, FRAME * 8),
            )
        } catch (_: SecurityException) {
            return
        }
        // A configuration the device refuses releases the recorder and ends this thread, and
        // nothing is pushed.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) return recorder.release()

        val buffer = ShortArray(FRAME)
        recorder.startRecording()
        try {
            while (running.get()) {
                val read = recorder.read(buffer, 0, FRAME)
                // read may return 0 or a negative error code. Only positive counts are pushed, and
                // only that many samples, so a short read sends nothing stale.
                if (read > 0) bridge.roomAudioPush(buffer, read)
            }
        } finally {
            recorder.stop()
            recorder.release()
        }
    }

    // ---- The speaker ----------------------------------------------------------

    private fun playLoop() {
        val floor = AudioTrack.getMinBufferSize(
            RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // FRAME * 12 = 11520 bytes, six frames or about 120 ms, is the floor unless the device
        // asks for more.
        @Suppress("DEPRECATION")
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(floor, FRAME * 12))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        if (track.state != AudioTrack.STATE_INITIALIZED) return track.release()

        val buffer = ShortArray(FRAME)
        track.play()
        try {
            while (running.get()) {
                // Always write a full frame, padding with silence when fewer
                // samples came back, so the track is never starved.
                val got = bridge.roomAudioPull(buffer, buffer.size)
                buffer.fill(0, got, buffer.size)
                track.write(buffer, 0, buffer.size)
                if (got > 0) {
                    var sum = 0.0
                    for (i in 0 until got) {
                        // Dividing by 32768 keeps each sample within -1..1. A steady 16384 gives a
                        // level of 0.5. When nothing came back, the level keeps its previous
                        // value.
                        val s = buffer[i] / 32768.0
                        sum += s * s
                    }
                    level = kotlin.math.sqrt(sum / got).toFloat().coerceIn(0f, 1f)
                }
            }
        } finally {
            // This runs even if a pull throws, so the track is always released once it was
            // initialized.
            track.stop()
            track.release()
        }
    }

    companion object {
        const val RATE = 48_000

        /** 20 ms at 48 kHz. */
        const val FRAME = 960
    }
}
