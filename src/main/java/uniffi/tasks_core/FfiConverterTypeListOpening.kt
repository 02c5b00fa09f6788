/*
 * Encodes ListOpening as a listId string followed by an optional TasksCore and an optional error
 * string, and decodes the three in the same order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeListOpening : FfiConverterRustBuffer<ListOpening> {
    /**
     * Core and error are read independently, so this accepts both present, both absent, or just
     * one of them; nothing here enforces which combination is allowed.
     */
    override fun read(buf: ByteBuffer): ListOpening {
        return ListOpening(
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeTasksCore.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: ListOpening) = (
            FfiConverterString.allocationSize(value.`listId`) +
            FfiConverterOptionalTypeTasksCore.allocationSize(value.`core`) +
            FfiConverterOptionalString.allocationSize(value.`error`)
    )

    override fun write(value: ListOpening, buf: ByteBuffer) {
        FfiConverterString.write(value.`listId`, buf)
        FfiConverterOptionalTypeTasksCore.write(value.`core`, buf)
        FfiConverterOptionalString.write(value.`error`, buf)
    }
}
