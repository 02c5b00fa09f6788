/*
 * Serializes a RecoveryRegistration as deviceId, deviceKey, tokenHash and relayMember, in that
 * order. allocationSize sums the four per-field sizes so the buffer can be sized before write
 * fills it.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeRecoveryRegistration: FfiConverterRustBuffer<RecoveryRegistration> {
    override fun read(buf: ByteBuffer): RecoveryRegistration {
        // deviceKey and tokenHash are both byte arrays, so swapping them here or in write would
        // still compile but would exchange the values.
        return RecoveryRegistration(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: RecoveryRegistration) = (
            FfiConverterString.allocationSize(value.`deviceId`) +
            FfiConverterByteArray.allocationSize(value.`deviceKey`) +
            FfiConverterByteArray.allocationSize(value.`tokenHash`) +
            FfiConverterString.allocationSize(value.`relayMember`)
    )

    override fun write(value: RecoveryRegistration, buf: ByteBuffer) {
            FfiConverterString.write(value.`deviceId`, buf)
            FfiConverterByteArray.write(value.`deviceKey`, buf)
            FfiConverterByteArray.write(value.`tokenHash`, buf)
            FfiConverterString.write(value.`relayMember`, buf)
    }
}
