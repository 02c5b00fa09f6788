/*
 * Serializes an UnpairStatus as four Booleans, unpairedOnRelay, rotatedOnRelay, rotationPending
 * and neverAdded, followed by the ULong epochOnRelay. read, write and allocationSize all keep that
 * order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeUnpairStatus: FfiConverterRustBuffer<UnpairStatus> {
    override fun read(buf: ByteBuffer): UnpairStatus {
        return UnpairStatus(
            unpairedOnRelay = FfiConverterBoolean.read(buf),
            rotatedOnRelay = FfiConverterBoolean.read(buf),
            rotationPending = FfiConverterBoolean.read(buf),
            neverAdded = FfiConverterBoolean.read(buf),
            epochOnRelay = FfiConverterULong.read(buf),
        )
    }

    /**
     * Every field has a fixed width, so the size never depends on the values. With UniFFI's one
     * byte per Boolean and eight per ULong, the total is 4 × 1 + 8 = 12 bytes.
     */
    override fun allocationSize(value: UnpairStatus) = (
            FfiConverterBoolean.allocationSize(value.unpairedOnRelay) +
            FfiConverterBoolean.allocationSize(value.rotatedOnRelay) +
            FfiConverterBoolean.allocationSize(value.rotationPending) +
            FfiConverterBoolean.allocationSize(value.neverAdded) +
            FfiConverterULong.allocationSize(value.epochOnRelay)
    )

    override fun write(value: UnpairStatus, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.unpairedOnRelay, buf)
            FfiConverterBoolean.write(value.rotatedOnRelay, buf)
            FfiConverterBoolean.write(value.rotationPending, buf)
            FfiConverterBoolean.write(value.neverAdded, buf)
            FfiConverterULong.write(value.epochOnRelay, buf)
    }
}
