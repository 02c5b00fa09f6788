/*
 * Carries InviteStage in a buffer as a 4-byte int holding its ordinal plus one.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeInviteStage : FfiConverterRustBuffer<InviteStage> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 maps to index 0; zero, negative or too-large values throw.
        InviteStage.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: InviteStage) = 4UL

    override fun write(value: InviteStage, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
