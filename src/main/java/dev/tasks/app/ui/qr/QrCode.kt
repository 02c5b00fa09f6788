package dev.tasks.app.ui.qr

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Renders [text] as a square QR code: black modules on a white background with a quiet
 * zone, regardless of the theme.
 */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // Encoding runs again only when the text changes, not on every recomposition.
    val matrix = remember(text) { qrMatrix(text) }
    // Sized by the parent; always square.
    Canvas(
        modifier
            .aspectRatio(1f)
            .semantics {
                contentDescription = "QR code"
            }
            .testTag("qr-code"),
    ) {
        // Painted before the null check, so text that cannot be encoded still shows a plain white
        // square.
        drawRect(Color.White, topLeft = Offset.Zero, size = size)
        if (matrix == null) return@Canvas
        // The matrix width includes the quiet zone, so the cells fill the canvas exactly.
        val cell = size.width / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // x is the column and y the row.
                if (matrix[x, y]) {
                    // Half a pixel of overdraw closes the seams between adjacent modules.
                    drawRect(
                        Color.Black,
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell + 0.5f, cell + 0.5f),
                    )
                }
            }
        }
    }
}

// Medium error correction and a quiet zone of 4 modules.
fun qrMatrix(text: String): BitMatrix? =
    try {
        // A requested size of 0 gives one bit per module: a 21-module symbol plus 4 on each side
        // is 29 wide, so a 290 px canvas gets 10 px cells.
        QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 4),
        )
    } catch (e: WriterException) {
        // The text does not fit a QR symbol; there is nothing to draw.
        null
    }
