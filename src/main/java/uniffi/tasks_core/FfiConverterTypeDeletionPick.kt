/*
 * Writes a DeletionPick as two strings, listId then memberId, back to back; both share one type,
 * so swapping the order on one side would silently exchange the fields rather than fail.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeDeletionPick: FfiConverterRustBuffer<DeletionPick> {
    override fun read(buf: ByteBuffer): DeletionPick {
        return DeletionPick(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: DeletionPick): ULong {
        return (
            FfiConverterString.allocationSize(value.`listId`) +
            FfiConverterString.allocationSize(value.`memberId`)
        )
    }

    override fun write(value: DeletionPick, buf: ByteBuffer) {
        FfiConverterString.write(value.`listId`, buf)
        FfiConverterString.write(value.`memberId`, buf)
    }
}
