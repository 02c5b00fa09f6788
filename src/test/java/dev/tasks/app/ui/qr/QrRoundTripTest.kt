package dev.tasks.app.ui.qr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrRoundTripTest {
    /** Draws the invite QR as a camera's luminance plane (4 px a module, padded rows) and scans it back. */
    @Test
    fun scannedFrameGivesBackTheLink() {
        val link = "https://tasks.example/join#AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8"
        val matrix = qrMatrix(link)!!
        val scale = 4
        val width = matrix.width * scale
        val height = matrix.height * scale
        val stride = width + 16
        val luma = ByteArray(stride * height) { 0xFF.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            if (matrix.get(x / scale, y / scale)) luma[y * stride + x] = 0
        }
        assertEquals(link, decodeQr(luma, width, height, stride))
        assertNull(decodeQr(luma, width, height, stride * 2))
    }
}
