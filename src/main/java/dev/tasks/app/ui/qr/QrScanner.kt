/*
 * Shows a back-camera viewfinder and reports each QR code read from its preview frames. QrScanner
 * first checks the camera permission and requests it if needed. It then opens the camera once and
 * installs a preview callback that decodes frames on a background dispatcher. The preview starts
 * only when the TextureView's surface exists, turned by backCameraOrientation for the display
 * rotation at that moment. The failed flag is written by the surface listener and read by the
 * layout, so a preview that cannot start is replaced by an error text. Disposal clears the
 * callback, stops the preview and releases the camera.
 */
package dev.tasks.app.ui.qr

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown only once the permission request has returned without a grant.
 */
const val SCAN_NEEDS_CAMERA = "Kromba needs the camera to scan a code."
const val SCAN_NO_CAMERA = "Couldn't open the camera."

/**
 * The clockwise turn that shows the back camera's preview upright for the given display
 * rotation.
 */
private fun backCameraOrientation(rotation: Int): Int {
    val info = Camera.CameraInfo()
    // any stops at the first back camera, so info is left holding that camera's data for the
    // computation below.
    val found = (0 until Camera.getNumberOfCameras()).any {
        Camera.getCameraInfo(it, info)
        info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
    }
    // With no back camera the preview is left unturned.
    if (!found) return 0
    val degrees = when (rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
    // For example, a sensor orientation of 90 with the display at ROTATION_90 gives (90 - 90 +
    // 360) % 360 = 0. The +360 keeps the result non-negative: 0 - 270 gives 90.
    return (info.orientation - degrees + 360) % 360
}

/**
 * The camera viewfinder that hands every QR code it reads to [onText].
 *
 * It uses the platform camera ([android.hardware.Camera], back camera): each NV21 preview
 * frame's Y plane (its first width × height bytes) goes to [decodeQr] off the main thread, one
 * frame at a time; frames that arrive while one is decoding are dropped. The camera permission is
 * asked for when it isn't held yet.
 */
@Composable
fun QrScanner(onText: (String) -> Unit) {
    val context = LocalContext.current
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()
    val currentOnText by rememberUpdatedState(onText)
    // Checked once when the scanner enters composition. After that, granted changes only through
    // the permission result.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    var asked by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // asked records that a request has returned. This makes the needs-camera message appear only
    // after an answer, not while the system prompt is up.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        asked = true
    }
    // Runs once, on entering composition.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }

    Box(Modifier.fillMaxSize().testTag("qr-scanner"), contentAlignment = Alignment.Center) {
        when {
            failed -> Text(SCAN_NO_CAMERA, color = colors.muted, style = TasksType.body)
            // Before the request returns, nothing is shown.
            !granted -> if (asked) Text(SCAN_NEEDS_CAMERA, color = colors.muted, style = TasksType.body)
            else -> {
                // remember keeps one camera across recompositions. Camera.open throwing becomes
                // null here, which shows the no-camera text.
                val camera = remember { runCatching { Camera.open() }.getOrNull() }
                if (camera == null) {
                    Text(SCAN_NO_CAMERA, color = colors.muted, style = TasksType.body)
                } else {
                DisposableEffect(camera) {
                    // compareAndSet from false to true lets exactly one frame through at a time.
                    // Frames that arrive while the flag is set are ignored.
                    val decoding = AtomicBoolean(false)
                    camera.setPreviewCallback { data, cam ->
                        val size = runCatching { cam.parameters.previewSize }.getOrNull()
                        if (data != null && size != null && decoding.compareAndSet(false, true)) {
                            scope.launch {
                                try {
                                    val text = withContext(Dispatchers.Default) {
                                        // The width is passed as the row stride because the Y
                                        // plane's rows are packed, width bytes each, with no
                                        // padding.
                                        decodeQr(data, size.width, size.height, size.width)
                                    }
                                    if (text != null) currentOnText(text)
                                } finally {
                                    // The finally block clears the flag even when the decode
                                    // throws or the scope is cancelled, so later frames are not
                                    // blocked for good.
                                    decoding.set(false)
                                }
                            }
                        }
                    }
                    // The callback is removed first so no frame arrives during teardown, and the
                    // preview is stopped before release frees the camera.
                    onDispose {
                        camera.setPreviewCallback(null)
                        camera.stopPreview()
                        camera.release()
                    }
                }
                AndroidView(
                    factory = { viewContext ->
                        TextureView(viewContext).apply {
                            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                                    // Any error while attaching or starting the preview sets
                                    // failed, which replaces the viewfinder with the no-camera
                                    // text on the next composition.
                                    runCatching {
                                        camera.setPreviewTexture(texture)
                                        // display is null while the view is detached, and then the
                                        // natural rotation is assumed. The rotation is read only
                                        // at this moment, when the surface appears.
                                        camera.setDisplayOrientation(backCameraOrientation(display?.rotation ?: Surface.ROTATION_0))
                                        camera.startPreview()
                                    }.onFailure { failed = true }
                                }

                                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

                                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                                    runCatching { camera.stopPreview() }
                                    // Returning true tells the TextureView to release the
                                    // SurfaceTexture itself.
                                    return true
                                }

                                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize().testTag("qr-viewfinder"),
                )
                }
            }
        }
    }
}
