/*
 * Serializes the two-variant ParsedLink type to and from a byte buffer as a 4-byte integer tag
 * followed by that variant's fields in declaration order. read, allocationSize and write each
 * switch on the variant. The tags and field order that write emits must match what read expects,
 * so changing one of the three methods means changing the other two.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeParsedLink: FfiConverterRustBuffer<ParsedLink> {
    override fun read(buf: ByteBuffer): ParsedLink {
        
            // The tag is consumed first, so an unrecognized tag throws only after its 4 bytes have
            // been read, leaving the buffer position advanced.
            return when(buf.getInt()) {
            // Fields are passed by position, so mailboxId must be read before listId, the same
            // order write uses.
            1 -> ParsedLink.Invite(
                
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            2 -> ParsedLink.Pair(
                
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
            }
    }

    override fun allocationSize(value: ParsedLink): ULong {
        return when(value) {
            
            is ParsedLink.Invite -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.mailboxId)
                    + FfiConverterString.allocationSize(value.listId)
                )
            }
            
            
            is ParsedLink.Pair -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.mailboxId)
                )
            }
            
        }
    }

    override fun write(value: ParsedLink, buf: ByteBuffer) {
        when(value) {
            
            is ParsedLink.Invite -> {
                buf.putInt(1)
                FfiConverterString.write(value.mailboxId, buf)
                FfiConverterString.write(value.listId, buf)
                Unit
            }
            
            
            is ParsedLink.Pair -> {
                buf.putInt(2)
                FfiConverterString.write(value.mailboxId, buf)
                Unit
            }
            
        }
    }
}
