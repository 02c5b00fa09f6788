/*
 * Converts a Row to and from a byte buffer as twelve fields in a fixed order: id and title
 * strings, an optional due string, four booleans, optional group progress and assignee, a preview
 * flag, an opens string and a hasAttachments flag. read passes the decoded values positionally to
 * the Row constructor, so read, allocationSize and write must list the fields identically. Moving
 * or adding a field means editing all three together.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

object FfiConverterTypeRow: FfiConverterRustBuffer<Row> {
    override fun read(buf: ByteBuffer): Row {
        // Kotlin evaluates these arguments left to right, and each read advances the buffer, so
        // this argument order is the decoding order.
        return Row(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeProgress.read(buf),
            FfiConverterOptionalTypeAssignee.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: Row): ULong {
        return (
            FfiConverterString.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`title`) +
            FfiConverterOptionalString.allocationSize(value.`due`) +
            FfiConverterBoolean.allocationSize(value.`overdue`) +
            FfiConverterBoolean.allocationSize(value.`completed`) +
            FfiConverterBoolean.allocationSize(value.`repeating`) +
            FfiConverterBoolean.allocationSize(value.`subtask`) +
            FfiConverterOptionalTypeProgress.allocationSize(value.`group`) +
            FfiConverterOptionalTypeAssignee.allocationSize(value.`assignee`) +
            FfiConverterBoolean.allocationSize(value.`preview`) +
            FfiConverterString.allocationSize(value.`opens`) +
            FfiConverterBoolean.allocationSize(value.`hasAttachments`)
        )
    }

    override fun write(value: Row, buf: ByteBuffer) {
        FfiConverterString.write(value.`id`, buf)
        FfiConverterString.write(value.`title`, buf)
        FfiConverterOptionalString.write(value.`due`, buf)
        FfiConverterBoolean.write(value.`overdue`, buf)
        FfiConverterBoolean.write(value.`completed`, buf)
        FfiConverterBoolean.write(value.`repeating`, buf)
        FfiConverterBoolean.write(value.`subtask`, buf)
        // group and assignee may be null; their optional converters handle both cases here,
        // matching the optional reads in read.
        FfiConverterOptionalTypeProgress.write(value.`group`, buf)
        FfiConverterOptionalTypeAssignee.write(value.`assignee`, buf)
        FfiConverterBoolean.write(value.`preview`, buf)
        FfiConverterString.write(value.`opens`, buf)
        FfiConverterBoolean.write(value.`hasAttachments`, buf)
    }
}
