/*
 * Serializes an optional UnpairProgress as a presence byte plus, when present, the inner encoding,
 * and reads it back in the same order. The relative reads advance the buffer by exactly the bytes
 * consumed.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeUnpairProgress: FfiConverterRustBuffer<UnpairProgress?> {
    override fun read(buf: ByteBuffer): UnpairProgress? {
        // A zero tag consumes only the flag byte.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeUnpairProgress.read(buf)
    }

    override fun allocationSize(value: UnpairProgress?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeUnpairProgress.allocationSize(value)
        }
    }

    override fun write(value: UnpairProgress?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeUnpairProgress.write(value, buf)
        }
    }
}
