/*
 * Packs ListInfo into a buffer as listId, then name, then the deleted flag, each through its own
 * converter, and rebuilds it by reading in that same order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeListInfo : FfiConverterRustBuffer<ListInfo> {
    override fun read(buf: ByteBuffer): ListInfo {
        return ListInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The sum of the three field sizes is the full count of bytes that write puts in the buffer
     * for one ListInfo, with no extra header.
     */
    override fun allocationSize(value: ListInfo) = (
            FfiConverterString.allocationSize(value.`listId`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterBoolean.allocationSize(value.`deleted`)
    )

    override fun write(value: ListInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.`listId`, buf)
        FfiConverterString.write(value.`name`, buf)
        FfiConverterBoolean.write(value.`deleted`, buf)
    }
}
