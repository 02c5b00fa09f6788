/*
 * Converts CategoryInfo to and from a buffer as three strings in the order id, name, color. read,
 * allocationSize and write each walk that same order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeCategoryInfo: FfiConverterRustBuffer<CategoryInfo> {
    override fun read(buf: ByteBuffer): CategoryInfo {
        return CategoryInfo(
            id = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            color = FfiConverterString.read(buf),
        )
    }

    /**
     * The summed sizes let the caller allocate the buffer once before write. If this total is
     * smaller than what write emits, write runs out of room.
     */
    override fun allocationSize(value: CategoryInfo) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.color)
    )

    override fun write(value: CategoryInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterString.write(value.color, buf)
    }
}
