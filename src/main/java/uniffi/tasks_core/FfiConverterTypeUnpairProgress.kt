/*
 * Serializes an UnpairProgress for a UniFFI RustBuffer as five fields: the string list done, the
 * started map from String to ULong, the unpaired flag, the revoked map from String to string
 * lists, and the string list unreachable. read, write and allocationSize go through them in that
 * order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeUnpairProgress: FfiConverterRustBuffer<UnpairProgress> {
    /**
     * done and unreachable use the same converter, so reading them out of order would not fail; it
     * would silently swap the two lists.
     */
    override fun read(buf: ByteBuffer): UnpairProgress {
        return UnpairProgress(
            done = FfiConverterSequenceString.read(buf),
            started = FfiConverterMapStringULong.read(buf),
            unpaired = FfiConverterBoolean.read(buf),
            revoked = FfiConverterMapStringSequenceString.read(buf),
            unreachable = FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: UnpairProgress) = (
            FfiConverterSequenceString.allocationSize(value.done) +
            FfiConverterMapStringULong.allocationSize(value.started) +
            FfiConverterBoolean.allocationSize(value.unpaired) +
            FfiConverterMapStringSequenceString.allocationSize(value.revoked) +
            FfiConverterSequenceString.allocationSize(value.unreachable)
    )

    override fun write(value: UnpairProgress, buf: ByteBuffer) {
            FfiConverterSequenceString.write(value.done, buf)
            FfiConverterMapStringULong.write(value.started, buf)
            FfiConverterBoolean.write(value.unpaired, buf)
            FfiConverterMapStringSequenceString.write(value.revoked, buf)
            FfiConverterSequenceString.write(value.unreachable, buf)
    }
}
