/*
 * Serializes an UploadedBlob as two strings, locator then tag, into a byte buffer, and reads them
 * back in that same order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeUploadedBlob: FfiConverterRustBuffer<UploadedBlob> {
    override fun read(buf: ByteBuffer): UploadedBlob {
        return UploadedBlob(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The size is the sum of both string sizes, so the buffer fits exactly what write puts in.
     */
    override fun allocationSize(value: UploadedBlob): ULong = (
            FfiConverterString.allocationSize(value.`locator`)
            + FfiConverterString.allocationSize(value.`tag`)
    )

    override fun write(value: UploadedBlob, buf: ByteBuffer) {
        FfiConverterString.write(value.`locator`, buf)
        FfiConverterString.write(value.`tag`, buf)
    }
}
