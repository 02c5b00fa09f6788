/*
 * Serializes an Upload for a UniFFI RustBuffer as locator, bytes and tag, in that order. read
 * consumes the fields in the sequence write emits them, and allocationSize sums the same three
 * sizes.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeUpload: FfiConverterRustBuffer<Upload> {
    override fun read(buf: ByteBuffer): Upload {
        return Upload(
            locator = FfiConverterString.read(buf),
            bytes = FfiConverterByteArray.read(buf),
            tag = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: Upload) = (
            FfiConverterString.allocationSize(value.locator) +
            FfiConverterByteArray.allocationSize(value.bytes) +
            FfiConverterString.allocationSize(value.tag)
    )

    override fun write(value: Upload, buf: ByteBuffer) {
            FfiConverterString.write(value.locator, buf)
            // bytes sits between the two strings, so read must take it second, or locator and tag
            // would be decoded from the wrong bytes.
            FfiConverterByteArray.write(value.bytes, buf)
            FfiConverterString.write(value.tag, buf)
    }
}
