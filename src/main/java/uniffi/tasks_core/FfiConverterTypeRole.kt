/*
 * Encodes each Role as a 4-byte int, ordinal plus one, and decodes it by subtracting one.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

object FfiConverterTypeRole: FfiConverterRustBuffer<Role> {
    override fun read(buf: ByteBuffer) =
        try {
            // An out-of-range wire value, such as 0, becomes a RuntimeException.
            Role.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: Role) = 4UL

    override fun write(value: Role, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
