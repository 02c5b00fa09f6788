/*
 * Encodes a RotationDue as two booleans, due and then byThisDevice, and reads them back in that
 * same order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

object FfiConverterTypeRotationDue: FfiConverterRustBuffer<RotationDue> {
    override fun read(buf: ByteBuffer): RotationDue {
        return RotationDue(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The size is the sum of two boolean sizes, covering exactly the two fields that write emits.
     */
    override fun allocationSize(value: RotationDue): ULong {
        return (
            FfiConverterBoolean.allocationSize(value.`due`) +
            FfiConverterBoolean.allocationSize(value.`byThisDevice`)
        )
    }

    override fun write(value: RotationDue, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.`due`, buf)
        FfiConverterBoolean.write(value.`byThisDevice`, buf)
    }
}
