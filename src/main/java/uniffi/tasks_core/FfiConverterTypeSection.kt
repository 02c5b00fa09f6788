/*
 * Encodes a Section as a nested category record, an unsigned int openCount and a sequence of rows.
 * Each part is handed to its own converter, so the Row encoding is defined in one place.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

object FfiConverterTypeSection: FfiConverterRustBuffer<Section> {
    override fun read(buf: ByteBuffer): Section {
        return Section(
            FfiConverterTypeCategoryInfo.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterSequenceTypeRow.read(buf),
        )
    }

    override fun allocationSize(value: Section): ULong {
        // The total depends on the whole rows list, not just the two fixed fields.
        return (
            FfiConverterTypeCategoryInfo.allocationSize(value.`category`) +
            FfiConverterUInt.allocationSize(value.`openCount`) +
            FfiConverterSequenceTypeRow.allocationSize(value.`rows`)
        )
    }

    override fun write(value: Section, buf: ByteBuffer) {
        FfiConverterTypeCategoryInfo.write(value.`category`, buf)
        FfiConverterUInt.write(value.`openCount`, buf)
        FfiConverterSequenceTypeRow.write(value.`rows`, buf)
    }
}
