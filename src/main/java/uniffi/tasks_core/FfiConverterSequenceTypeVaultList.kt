/*
 * Serializes a list of VaultList values as a 32-bit element count, then each element encoded by
 * FfiConverterTypeVaultList. read, allocationSize and write must all follow that same layout.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeVaultList: FfiConverterRustBuffer<List<VaultList>> {
    override fun read(buf: ByteBuffer): List<VaultList> {
        val len = buf.getInt()
        // If the count read from the buffer is negative, the List constructor throws.
        return List<VaultList>(len) {
            FfiConverterTypeVaultList.read(buf)
        }
    }

    override fun allocationSize(value: List<VaultList>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeVaultList.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<VaultList>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeVaultList.write(it, buf)
        }
    }
}
