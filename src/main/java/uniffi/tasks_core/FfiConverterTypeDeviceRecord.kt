/*
 * Writes a DeviceRecord as the deviceId and memberId strings followed by the hasWrappingKey and
 * recovery booleans, in one fixed order that read, allocationSize and write all follow.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeDeviceRecord: FfiConverterRustBuffer<DeviceRecord> {
    override fun read(buf: ByteBuffer): DeviceRecord {
        // Arguments are positional, so a swap of two same-typed fields here or in write would
        // still decode without error but mix the values.
        return DeviceRecord(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: DeviceRecord): ULong {
        return (
            FfiConverterString.allocationSize(value.`deviceId`) +
            FfiConverterString.allocationSize(value.`memberId`) +
            FfiConverterBoolean.allocationSize(value.`hasWrappingKey`) +
            FfiConverterBoolean.allocationSize(value.`recovery`)
        )
    }

    override fun write(value: DeviceRecord, buf: ByteBuffer) {
        FfiConverterString.write(value.`deviceId`, buf)
        FfiConverterString.write(value.`memberId`, buf)
        FfiConverterBoolean.write(value.`hasWrappingKey`, buf)
        FfiConverterBoolean.write(value.`recovery`, buf)
    }
}
