// Stand-in for the device camera (android.hardware.Camera, as the app's QR scanner opens it): a Robolectric
// shadow that keeps the camera the app opened (known by its preview callback), and a picture held in front of it — a QR code of a text — that
// it delivers to the app's preview callback as NV21 frames of the preview size. Put it in the test's
// @Config(shadows = [CameraStandIn::class]).
package dev.tasks.stubs

import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera

@Implements(Camera::class)
class CameraStandIn : ShadowCamera() {
    @RealObject
    private lateinit var real: Camera

    /** The scanner sets its callback right after opening the camera: from then on the frames go to it. */
    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        opened = real
    }

    companion object {
        @Volatile
        private var opened: Camera? = null

        @Volatile
        private var picture: String? = null

        /** Holds a QR code of [text] in front of the camera, until [takeAway]. */
        fun show(text: String) {
            picture = text
        }

        fun takeAway() {
            picture = null
        }

        /**
         * Delivers one frame of what is in front of the camera, if the app has it open; false when no
         * camera is open or nothing is shown. Call it on the main thread, where the app opened the camera.
         */
        fun feed(): Boolean {
            val text = picture ?: return false
            val camera = opened ?: return false
            val shadow = Shadow.extract<ShadowCamera>(camera)
            if (shadow.isReleased) return false
            val size = camera.parameters.previewSize
            shadow.invokePreviewCallback(frame(text, size.width, size.height))
            return true
        }

        /** An NV21 frame (Y plane, then interleaved V/U at half size) of a black-on-white QR code of [text]. */
        private fun frame(text: String, width: Int, height: Int): ByteArray {
            val side = minOf(width, height) * 3 / 4
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, mapOf(EncodeHintType.MARGIN to 4))
            val frame = ByteArray(width * height * 3 / 2) { i -> if (i < width * height) WHITE else GREY }
            val left = (width - code.width) / 2
            val top = (height - code.height) / 2
            for (y in 0 until code.height) for (x in 0 until code.width) {
                if (code[x, y]) frame[(top + y) * width + left + x] = BLACK
            }
            return frame
        }

        private const val WHITE = 235.toByte()
        private const val BLACK = 16.toByte()
        private const val GREY = 128.toByte()
    }
}
