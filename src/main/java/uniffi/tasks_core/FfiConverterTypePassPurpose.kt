/*
 * Encodes each PassPurpose constant as a 4-byte integer equal to its ordinal plus one, so
 * reordering the constants changes the encoding.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypePassPurpose: FfiConverterRustBuffer<PassPurpose> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 0 gives index -1, which falls into the catch below.
        PassPurpose.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: PassPurpose) = 4UL

    override fun write(value: PassPurpose, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
