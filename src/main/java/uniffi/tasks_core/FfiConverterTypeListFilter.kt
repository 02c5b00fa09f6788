/*
 * Serializes ListFilter as its four fields back to back, with no tag or length prefix: a
 * DateRange, two booleans, then an optional string.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeListFilter : FfiConverterRustBuffer<ListFilter> {
    override fun read(buf: ByteBuffer): ListFilter {
        return ListFilter(
            FfiConverterTypeDateRange.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: ListFilter) = (
            FfiConverterTypeDateRange.allocationSize(value.`range`) +
            FfiConverterBoolean.allocationSize(value.`overdueOnly`) +
            FfiConverterBoolean.allocationSize(value.`mine`) +
            FfiConverterOptionalString.allocationSize(value.`day`)
    )

    /**
     * The field order must match read exactly, because the reader has no markers to find each
     * field; swapping the two boolean writes would silently swap overdueOnly and mine on the other
     * side.
     */
    override fun write(value: ListFilter, buf: ByteBuffer) {
        FfiConverterTypeDateRange.write(value.`range`, buf)
        FfiConverterBoolean.write(value.`overdueOnly`, buf)
        FfiConverterBoolean.write(value.`mine`, buf)
        FfiConverterOptionalString.write(value.`day`, buf)
    }
}
