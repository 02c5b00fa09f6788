/*
 * Serializes a RecoveryUploads as a phrase Upload, then a password through the optional Upload
 * converter, then a ULong bundleEpoch. Read, size and write all follow this order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeRecoveryUploads: FfiConverterRustBuffer<RecoveryUploads> {
    override fun read(buf: ByteBuffer): RecoveryUploads {
        // bundleEpoch is read last, so its bytes are found only after both Upload fields before it
        // have been consumed in write's order.
        return RecoveryUploads(
            FfiConverterTypeUpload.read(buf),
            FfiConverterOptionalTypeUpload.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: RecoveryUploads) = (
            FfiConverterTypeUpload.allocationSize(value.`phrase`) +
            FfiConverterOptionalTypeUpload.allocationSize(value.`password`) +
            FfiConverterULong.allocationSize(value.`bundleEpoch`)
    )

    override fun write(value: RecoveryUploads, buf: ByteBuffer) {
            FfiConverterTypeUpload.write(value.`phrase`, buf)
            FfiConverterOptionalTypeUpload.write(value.`password`, buf)
            FfiConverterULong.write(value.`bundleEpoch`, buf)
    }
}
