/*
 * Stores AttachmentKind as a 4-byte integer equal to its ordinal plus one, and decodes by
 * subtracting one and indexing the entries.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeAttachmentKind: FfiConverterRustBuffer<AttachmentKind> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0, a negative number, or a number past the entry count throws.
        AttachmentKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AttachmentKind) = 4UL

    override fun write(value: AttachmentKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
