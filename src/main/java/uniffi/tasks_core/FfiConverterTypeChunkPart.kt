/*
 * Stores ChunkPart as its ordinal plus one in 4 bytes and decodes by reversing that. Reordering
 * the enum's entries therefore changes what each stored number means.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeChunkPart: FfiConverterRustBuffer<ChunkPart> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0, a negative number, or a number past the entry count throws.
        ChunkPart.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ChunkPart) = 4UL

    override fun write(value: ChunkPart, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
