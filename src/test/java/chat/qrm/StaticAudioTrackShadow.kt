package chat.qrm

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's part for sounds: Robolectric's AudioTrack takes bytes but not shorts, so a static
 * track written with a ShortArray (Synth) never fills and play() throws. This takes the samples as
 * the byte path does. Set for every run in robolectric.properties.
 */
@Implements(AudioTrack::class)
class StaticAudioTrackShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size
}
