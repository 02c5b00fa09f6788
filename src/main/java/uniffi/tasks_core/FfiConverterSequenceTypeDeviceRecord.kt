/*
 * Encodes a List<DeviceRecord> as a 4-byte count followed by every element in order, and
 * FfiConverterTypeDeviceRecord writes, reads and sizes each element.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeDeviceRecord: FfiConverterRustBuffer<List<DeviceRecord>> {
    override fun read(buf: ByteBuffer): List<DeviceRecord> {
        val len = buf.getInt()
        return List<DeviceRecord>(len) {
            FfiConverterTypeDeviceRecord.read(buf)
        }
    }

    override fun allocationSize(value: List<DeviceRecord>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeDeviceRecord.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<DeviceRecord>, buf: ByteBuffer) {
        // The count must be written before the elements, because read takes it first to know how
        // many elements follow.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeDeviceRecord.write(it, buf)
        }
    }
}
