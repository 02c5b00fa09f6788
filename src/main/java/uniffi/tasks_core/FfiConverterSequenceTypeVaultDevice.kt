/*
 * Converts a list of VaultDevice to and from a buffer as a 32-bit count followed by the elements
 * in order, each through FfiConverterTypeVaultDevice.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeVaultDevice: FfiConverterRustBuffer<List<VaultDevice>> {
    override fun read(buf: ByteBuffer): List<VaultDevice> {
        val len = buf.getInt()
        return List<VaultDevice>(len) {
            FfiConverterTypeVaultDevice.read(buf)
        }
    }

    override fun allocationSize(value: List<VaultDevice>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeVaultDevice.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<VaultDevice>, buf: ByteBuffer) {
        // value.size is an Int, written with putInt to match the getInt in read.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeVaultDevice.write(it, buf)
        }
    }
}
