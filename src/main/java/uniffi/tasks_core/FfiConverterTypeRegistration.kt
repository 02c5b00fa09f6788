/*
 * Converts a Registration to and from a byte buffer as four values in sequence: a deviceId string,
 * deviceKey and tokenHash byte arrays, and a relayMember string. Values are read back purely by
 * position, so read, allocationSize and write must keep the same field order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

object FfiConverterTypeRegistration: FfiConverterRustBuffer<Registration> {
    override fun read(buf: ByteBuffer): Registration {
        // Kotlin evaluates these arguments left to right, and each read advances the buffer, so
        // swapping two lines would silently mix up fields.
        return Registration(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: Registration): ULong {
        return (
            FfiConverterString.allocationSize(value.`deviceId`) +
            FfiConverterByteArray.allocationSize(value.`deviceKey`) +
            FfiConverterByteArray.allocationSize(value.`tokenHash`) +
            FfiConverterString.allocationSize(value.`relayMember`)
        )
    }

    override fun write(value: Registration, buf: ByteBuffer) {
        FfiConverterString.write(value.`deviceId`, buf)
        FfiConverterByteArray.write(value.`deviceKey`, buf)
        FfiConverterByteArray.write(value.`tokenHash`, buf)
        FfiConverterString.write(value.`relayMember`, buf)
    }
}
