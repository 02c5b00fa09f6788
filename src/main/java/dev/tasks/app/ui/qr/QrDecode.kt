package dev.tasks.app.ui.qr

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes the QR code in a camera frame's Y (luminance) plane, or null. `PlanarYUVLuminanceSource`
 * reads the Y plane directly, so the frame is not converted or copied.
 *
 * The buffer is checked against the stated geometry first, so a short or mis-described
 * buffer gives null rather than an exception.
 */
internal fun decodeQr(
    luma: ByteArray,
    width: Int,
    height: Int,
    rowStride: Int,
): String? {
    // Rows may be padded, so rowStride can exceed width; the buffer must hold height full strides.
    if (width <= 0 || height <= 0 || rowStride < width || luma.size < rowStride * height) return null
    // Reads width pixels from each rowStride-long row, without mirroring.
    val source = PlanarYUVLuminanceSource(luma, rowStride, height, 0, 0, width, height, false)
    val bitmap = BinaryBitmap(HybridBinarizer(source))
    return try {
        QRCodeReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (e: ReaderException) {
        // Covers both no code found and a code that fails its checksum or format.
        null
    }
}
