/*
 * Serializes a list of RelayFile as a 32-bit count followed by each element, and read, write and
 * allocationSize all use that same layout.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeRelayFile: FfiConverterRustBuffer<List<RelayFile>> {
    override fun read(buf: ByteBuffer): List<RelayFile> {
        val len = buf.getInt()
        // Elements are read in buffer order, so the list keeps the order that write used.
        return List<RelayFile>(len) {
            FfiConverterTypeRelayFile.read(buf)
        }
    }

    override fun allocationSize(value: List<RelayFile>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeRelayFile.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RelayFile>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeRelayFile.write(it, buf)
        }
    }
}
