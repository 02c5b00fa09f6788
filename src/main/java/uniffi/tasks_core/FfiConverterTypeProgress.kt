/*
 * Serializes a Progress record as done followed by total, both through the UInt converter, with no
 * field markers in the buffer.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeProgress: FfiConverterRustBuffer<Progress> {
    override fun read(buf: ByteBuffer): Progress {
        // Both fields share a type, so read must take done before total exactly as write does, or
        // the two values swap silently.
        return Progress(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: Progress) = (
            FfiConverterUInt.allocationSize(value.`done`) +
            FfiConverterUInt.allocationSize(value.`total`)
    )

    override fun write(value: Progress, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`done`, buf)
            FfiConverterUInt.write(value.`total`, buf)
    }
}
