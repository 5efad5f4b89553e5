package chat.qrm

import android.Manifest
import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/**
 * How the room is shown on this screen, and the media that goes with showing it: the video
 * of the others, and my camera. One per Activity; the room itself lives in [QrmClient.rooms].
 */
class RoomSession(private val client: QrmClient) {

    var presentation by mutableStateOf(RoomPresentation.None)
        private set

    /** Whether the room is shown in any form. */
    val active: Boolean get() = presentation != RoomPresentation.None

    /** The stage member shown large, or null. */
    var focused by mutableStateOf<String?>(null)

    var cameraWanted by mutableStateOf(false)
        private set
    var cameraPausedByBackground by mutableStateOf(false)
        private set

    /** The others' video, drawn by the stage. */
    val receiver = RoomVideoReceiver(client.bridge)
    private val encoder = RoomVideoEncoder(client.bridge)
    private var camera: CameraDevice? = null
    private var beforePip = RoomPresentation.None

    fun expand() {
        presentation = RoomPresentation.Full
        // The room's video tier sizes what the receiver and the encoder handle.
        RoomVideoTier.adopt(client.bridge)
        receiver.start()
    }

    fun collapse() {
        presentation = RoomPresentation.Mini
    }

    fun wantCamera(on: Boolean) {
        cameraWanted = on
    }

    /** Join [room] (a room id or a join line) and show it in full. */
    fun join(room: String, nick: String, mic: Boolean, camera: Boolean) {
        cameraWanted = camera
        if (client.rooms.join(room, nick, mic)) expand()
    }

    fun leave() {
        client.rooms.leave()
        ended()
    }

    /** The room is over for this device; safe to call when nothing is shown. */
    fun ended() {
        presentation = RoomPresentation.None
        focused = null
        stopCamera()
        receiver.stop()
        cameraPausedByBackground = false
    }

    /**
     * Asks for any of [permissions] not yet granted, then runs [then] whatever the answer; the
     * parts that need a permission check it again.
     */
    fun ask(context: Context, vararg permissions: String, then: () -> Unit) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        val registry = (context as? ComponentActivity)?.activityResultRegistry
        if (missing.isEmpty() || registry == null) return then()
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = registry.register("qrm-room-permissions", ActivityResultContracts.RequestMultiplePermissions()) {
            launcher?.unregister()
            then()
        }
        launcher.launch(missing.toTypedArray())
    }

    /** Start my camera into the encoder, whose units the engine sends to the room. */
    @SuppressLint("MissingPermission")
    fun startCamera(context: Context, owner: LifecycleOwner) {
        if (camera != null) return
        ask(context, Manifest.permission.CAMERA) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return@ask
            val surface = (if (encoder.start()) encoder.input else null)
                ?: return@ask run { client.rooms.problem = encoder.problem ?: Copy.VIDEO_ENCODER_FAILED; encoder.stop() }
            val manager = context.getSystemService(CameraManager::class.java)!!
            val ids = manager.cameraIdList
            val id = ids.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            } ?: ids.firstOrNull() ?: return@ask run { client.rooms.problem = Copy.VIDEO_ENCODER_FAILED; encoder.stop() }
            val main = Handler(Looper.getMainLooper())
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    camera = device
                    device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(s: CameraCaptureSession) {
                            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                            request.addTarget(surface)
                            s.setRepeatingRequest(request.build(), null, main)
                        }
                        override fun onConfigureFailed(s: CameraCaptureSession) {
                            client.rooms.problem = Copy.VIDEO_ENCODER_FAILED
                            stopCamera()
                        }
                    }, main)
                    cameraOn(true)
                }
                override fun onDisconnected(device: CameraDevice) = stopCamera()
                override fun onError(device: CameraDevice, error: Int) {
                    client.rooms.problem = Copy.VIDEO_ENCODER_FAILED
                    stopCamera()
                }
            }, main)
        }
    }

    private fun cameraOn(on: Boolean) {
        client.bridge.handle().takeIf { it != 0L }?.let { client.bridge.nativeRoomCamera(it, on) }
    }

    private fun stopCamera() {
        camera?.let {
            it.close()
            cameraOn(false)
        }
        camera = null
        encoder.stop()
    }

    fun onForeground(context: Context, owner: LifecycleOwner) {
        if (!cameraPausedByBackground) return
        cameraPausedByBackground = false
        if (cameraWanted && active) startCamera(context, owner)
    }

    /** The camera stops in the background; the audio goes on. */
    fun onBackground() {
        if (camera == null) return
        stopCamera()
        cameraPausedByBackground = true
    }

    fun onPipChanged(inPip: Boolean) {
        if (inPip) {
            beforePip = presentation
            presentation = RoomPresentation.SystemPip
        } else if (presentation == RoomPresentation.SystemPip) {
            presentation = beforePip
        }
    }

    /** The stage's shape; the system enters PiP by itself while a room is shown. */
    fun pipParams(): PictureInPictureParams = PictureInPictureParams.Builder()
        .setAspectRatio(Rational(RoomVideoTier.width, RoomVideoTier.height))
        .setAutoEnterEnabled(active)
        .build()
}
