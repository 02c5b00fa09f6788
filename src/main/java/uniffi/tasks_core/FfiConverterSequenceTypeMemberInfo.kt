/*
 * Converts a List<MemberInfo> to and from a byte buffer as a 4-byte count, then each element in
 * order through FfiConverterTypeMemberInfo.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMemberInfo: FfiConverterRustBuffer<List<MemberInfo>> {
    override fun read(buf: ByteBuffer): List<MemberInfo> {
        val len = buf.getInt()
        return List<MemberInfo>(len) {
            FfiConverterTypeMemberInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<MemberInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeMemberInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MemberInfo>, buf: ByteBuffer) {
        // The count is the list size, and each element then writes its own bytes at the buffer's
        // advancing position.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMemberInfo.write(it, buf)
        }
    }
}
