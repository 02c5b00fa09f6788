/*
 * Uses the same layout for VaultRequest lists: a 32-bit count, then each element through
 * FfiConverterTypeVaultRequest in list order. read therefore rebuilds the elements in the order
 * write emitted them.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeVaultRequest: FfiConverterRustBuffer<List<VaultRequest>> {
    override fun read(buf: ByteBuffer): List<VaultRequest> {
        val len = buf.getInt()
        return List<VaultRequest>(len) {
            FfiConverterTypeVaultRequest.read(buf)
        }
    }

    override fun allocationSize(value: List<VaultRequest>): ULong {
        // The 4 bytes cover the Int count that write stores with putInt, and the element sizes are
        // added after it.
        val sizeForLength = 4UL
        val sizeForItems = value.map { inner ->
                    FfiConverterTypeVaultRequest.allocationSize(inner)
            }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<VaultRequest>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeVaultRequest.write(it, buf)
        }
    }
}
