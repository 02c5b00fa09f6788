/*
 * Converts a TaskDetail to and from the byte layout of a UniFFI RustBuffer by passing each of its
 * eleven fields to the converter for that field's type. write emits the fields one after another,
 * read consumes them in the same sequence, and allocationSize adds up the same eleven field sizes
 * so the buffer can be sized before anything is written.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeTaskDetail: FfiConverterRustBuffer<TaskDetail> {
    /**
     * Kotlin evaluates these named arguments top to bottom, so the order of the reads is the wire
     * order and must match write. Swapping two fields of the same type, such as id and title,
     * would not fail; it would silently exchange their values.
     */
    override fun read(buf: ByteBuffer): TaskDetail {
        return TaskDetail(
            id = FfiConverterString.read(buf),
            title = FfiConverterString.read(buf),
            categoryId = FfiConverterString.read(buf),
            due = FfiConverterOptionalString.read(buf),
            completed = FfiConverterBoolean.read(buf),
            parentId = FfiConverterOptionalString.read(buf),
            subtaskCount = FfiConverterUInt.read(buf),
            assigneeId = FfiConverterOptionalString.read(buf),
            note = FfiConverterOptionalString.read(buf),
            repeat = FfiConverterTypeRepeat.read(buf),
            attachments = FfiConverterSequenceTypeAttachmentInfo.read(buf),
        )
    }

    /**
     * Must equal the number of bytes write emits; a field added to write but not here would leave
     * the buffer too small.
     */
    override fun allocationSize(value: TaskDetail) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.title) +
            FfiConverterString.allocationSize(value.categoryId) +
            FfiConverterOptionalString.allocationSize(value.due) +
            FfiConverterBoolean.allocationSize(value.completed) +
            FfiConverterOptionalString.allocationSize(value.parentId) +
            FfiConverterUInt.allocationSize(value.subtaskCount) +
            FfiConverterOptionalString.allocationSize(value.assigneeId) +
            FfiConverterOptionalString.allocationSize(value.note) +
            FfiConverterTypeRepeat.allocationSize(value.repeat) +
            FfiConverterSequenceTypeAttachmentInfo.allocationSize(value.attachments)
    )

    override fun write(value: TaskDetail, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterString.write(value.title, buf)
            FfiConverterString.write(value.categoryId, buf)
            FfiConverterOptionalString.write(value.due, buf)
            FfiConverterBoolean.write(value.completed, buf)
            FfiConverterOptionalString.write(value.parentId, buf)
            FfiConverterUInt.write(value.subtaskCount, buf)
            FfiConverterOptionalString.write(value.assigneeId, buf)
            FfiConverterOptionalString.write(value.note, buf)
            FfiConverterTypeRepeat.write(value.repeat, buf)
            FfiConverterSequenceTypeAttachmentInfo.write(value.attachments, buf)
    }
}
