/*
 * Converts a VaultDevice to and from a byte buffer. Each of its six fields goes, in a fixed order,
 * to the converter for that field's type.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeVaultDevice: FfiConverterRustBuffer<VaultDevice> {
    override fun read(buf: ByteBuffer): VaultDevice {
        // Arguments are read in the constructor's parameter order, which must match the order
        // write uses. Swapping any two would misread every later field.
        return VaultDevice(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterMapStringString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeUnpairProgress.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    /**
     * Adds up each field's own size, so the total covers all six writes.
     */
    override fun allocationSize(value: VaultDevice): ULong = (
            FfiConverterString.allocationSize(value.`vaultDeviceId`)
            + FfiConverterString.allocationSize(value.`name`)
            + FfiConverterMapStringString.allocationSize(value.`lists`)
            + FfiConverterBoolean.allocationSize(value.`thisDevice`)
            + FfiConverterOptionalTypeUnpairProgress.allocationSize(value.`unpair`)
            + FfiConverterSequenceString.allocationSize(value.`holds`)
    )

    override fun write(value: VaultDevice, buf: ByteBuffer) {
        FfiConverterString.write(value.`vaultDeviceId`, buf)
        FfiConverterString.write(value.`name`, buf)
        FfiConverterMapStringString.write(value.`lists`, buf)
        FfiConverterBoolean.write(value.`thisDevice`, buf)
        FfiConverterOptionalTypeUnpairProgress.write(value.`unpair`, buf)
        FfiConverterSequenceString.write(value.`holds`, buf)
    }
}
