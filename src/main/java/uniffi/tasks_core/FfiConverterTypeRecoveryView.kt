/*
 * Serializes a RecoveryView as generation, the words list, vaultId and three booleans, in that
 * order, using one converter per field type. read, allocationSize and write must keep this
 * identical order because the buffer carries no field names.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeRecoveryView: FfiConverterRustBuffer<RecoveryView> {
    override fun read(buf: ByteBuffer): RecoveryView {
        // hasPassword, createdByMe and confirmedHere are told apart only by position, so
        // reordering them in any of the three methods would compile yet swap the flags.
        return RecoveryView(
            FfiConverterUInt.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: RecoveryView) = (
            FfiConverterUInt.allocationSize(value.`generation`) +
            FfiConverterSequenceString.allocationSize(value.`words`) +
            FfiConverterString.allocationSize(value.`vaultId`) +
            FfiConverterBoolean.allocationSize(value.`hasPassword`) +
            FfiConverterBoolean.allocationSize(value.`createdByMe`) +
            FfiConverterBoolean.allocationSize(value.`confirmedHere`)
    )

    override fun write(value: RecoveryView, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`generation`, buf)
            FfiConverterSequenceString.write(value.`words`, buf)
            FfiConverterString.write(value.`vaultId`, buf)
            FfiConverterBoolean.write(value.`hasPassword`, buf)
            FfiConverterBoolean.write(value.`createdByMe`, buf)
            FfiConverterBoolean.write(value.`confirmedHere`, buf)
    }
}
