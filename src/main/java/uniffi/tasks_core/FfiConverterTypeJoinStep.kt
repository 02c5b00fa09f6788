package uniffi.tasks_core

import java.nio.ByteBuffer

import kotlin.ULong
import kotlin.Unit

/**
 * Wire tags 1 to 4 stand for Waiting, PostReveal, ShowCode and Ready. Read, allocationSize and
 * write must share this numbering.
 */
public object FfiConverterTypeJoinStep : FfiConverterRustBuffer<JoinStep> {
    override fun read(buf: ByteBuffer): JoinStep {
        
            // An unknown tag throws rather than falling back to a default step.
            return when(buf.getInt()) {
            1 -> JoinStep.Waiting
            2 -> JoinStep.PostReveal(
                FfiConverterByteArray.read(buf),
                )
            3 -> JoinStep.ShowCode(
                FfiConverterString.read(buf),
                )
            4 -> JoinStep.Ready
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
        
    }

    /**
     * Must equal the bytes write produces: a 4-byte tag plus the payload. Waiting and Ready are 4
     * bytes each.
     */
    override fun allocationSize(value: JoinStep): ULong {
        return when(value) {
            is JoinStep.Waiting -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                
            )
            is JoinStep.PostReveal -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterByteArray.allocationSize(value.`bytes`)
            )
            is JoinStep.ShowCode -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`code`)
            )
            is JoinStep.Ready -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                
            )
        }
    }

    /**
     * The tag is written before any payload, the order read expects.
     */
    override fun write(value: JoinStep, buf: ByteBuffer) {
        when(value) {
            is JoinStep.Waiting -> {
                buf.putInt(1)
                Unit
            }
            is JoinStep.PostReveal -> {
                buf.putInt(2)
                FfiConverterByteArray.write(value.`bytes`, buf)
                Unit
            }
            is JoinStep.ShowCode -> {
                buf.putInt(3)
                FfiConverterString.write(value.`code`, buf)
                Unit
            }
            is JoinStep.Ready -> {
                buf.putInt(4)
                Unit
            }
        }
    }
}
