/*
 * Serializes a RecoverySeed as deviceId, signingSeed, wrappingSecret and token, with strings and
 * byte arrays going through their own converters. read, allocationSize and write all walk the
 * fields in that one order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeRecoverySeed: FfiConverterRustBuffer<RecoverySeed> {
    override fun read(buf: ByteBuffer): RecoverySeed {
        // The two byte-array fields are identified only by position, so their read order must
        // match write's or the values land in the wrong properties.
        return RecoverySeed(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: RecoverySeed) = (
            FfiConverterString.allocationSize(value.`deviceId`) +
            FfiConverterByteArray.allocationSize(value.`signingSeed`) +
            FfiConverterByteArray.allocationSize(value.`wrappingSecret`) +
            FfiConverterString.allocationSize(value.`token`)
    )

    override fun write(value: RecoverySeed, buf: ByteBuffer) {
            FfiConverterString.write(value.`deviceId`, buf)
            FfiConverterByteArray.write(value.`signingSeed`, buf)
            FfiConverterByteArray.write(value.`wrappingSecret`, buf)
            FfiConverterString.write(value.`token`, buf)
    }
}
