package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupStart : FfiConverterRustBuffer<GroupStart> {
    override fun read(buf: ByteBuffer): GroupStart {
        
            // Tag 1 is Started, followed by its epoch as a ULong. Tag 2 is Done, which has no
            // fields. Any other tag throws.
            return when(buf.getInt()) {
            1 -> GroupStart.Started(
                FfiConverterULong.read(buf),
                )
            // Done is a single object with no payload, so only its tag is consumed.
            2 -> GroupStart.Done
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
        
    }

    /**
     * Started is 4 bytes of tag plus the ULong epoch. Done is just the 4-byte tag.
     */
    override fun allocationSize(value: GroupStart) = when(value) {
        is GroupStart.Started -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterULong.allocationSize(value.`epoch`)
            )
        }
        is GroupStart.Done -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
    }

    override fun write(value: GroupStart, buf: ByteBuffer) {
        when(value) {
            is GroupStart.Started -> {
                // Tag numbers here must match read's: 1 for Started, 2 for Done.
                buf.putInt(1)
                FfiConverterULong.write(value.`epoch`, buf)
                Unit
            }
            is GroupStart.Done -> {
                buf.putInt(2)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
