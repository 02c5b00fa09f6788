package uniffi.tasks_core

import java.nio.ByteBuffer

import kotlin.ULong
import kotlin.Unit

/**
 * Wire tags 1 to 5 stand for PostKey, Waiting, Confirm, Done and WrongCode. Read, allocationSize
 * and write must all use this same numbering.
 */
public object FfiConverterTypeHostStep : FfiConverterRustBuffer<HostStep> {
    override fun read(buf: ByteBuffer): HostStep {
        
            // Fields are read in the order write emits them, so Confirm takes name before code.
            // Any tag outside 1 to 5 throws.
            return when(buf.getInt()) {
            1 -> HostStep.PostKey(
                FfiConverterByteArray.read(buf),
                )
            2 -> HostStep.Waiting
            3 -> HostStep.Confirm(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            4 -> HostStep.Done
            5 -> HostStep.WrongCode
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
        
    }

    /**
     * Must equal exactly the bytes write emits: a 4-byte tag plus any fields. Waiting, Done and
     * WrongCode are 4 bytes each.
     */
    override fun allocationSize(value: HostStep): ULong {
        return when(value) {
            is HostStep.PostKey -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterByteArray.allocationSize(value.`bytes`)
            )
            is HostStep.Waiting -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                
            )
            is HostStep.Confirm -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`name`)
                + FfiConverterString.allocationSize(value.`code`)
            )
            is HostStep.Done -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                
            )
            is HostStep.WrongCode -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                
            )
        }
    }

    /**
     * The tag goes first, then the fields in declaration order. If this order ever differs from
     * read, everything after it is parsed wrongly.
     */
    override fun write(value: HostStep, buf: ByteBuffer) {
        when(value) {
            is HostStep.PostKey -> {
                buf.putInt(1)
                FfiConverterByteArray.write(value.`bytes`, buf)
                Unit
            }
            is HostStep.Waiting -> {
                buf.putInt(2)
                Unit
            }
            is HostStep.Confirm -> {
                buf.putInt(3)
                FfiConverterString.write(value.`name`, buf)
                FfiConverterString.write(value.`code`, buf)
                Unit
            }
            is HostStep.Done -> {
                buf.putInt(4)
                Unit
            }
            is HostStep.WrongCode -> {
                buf.putInt(5)
                Unit
            }
        }
    }
}
