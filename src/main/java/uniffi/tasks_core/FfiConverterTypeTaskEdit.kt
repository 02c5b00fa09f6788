/*
 * Encodes and decodes a TaskEdit for a UniFFI RustBuffer as five fields: title, due, categoryId,
 * note and repeat. read, write and allocationSize walk that same sequence, so any change to one of
 * them must be made in the other two.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeTaskEdit: FfiConverterRustBuffer<TaskEdit> {
    override fun read(buf: ByteBuffer): TaskEdit {
        return TaskEdit(
            title = FfiConverterString.read(buf),
            due = FfiConverterOptionalString.read(buf),
            categoryId = FfiConverterString.read(buf),
            note = FfiConverterOptionalString.read(buf),
            repeat = FfiConverterOptionalTypeRepeat.read(buf),
        )
    }

    /**
     * repeat goes through the optional Repeat converter here, so a TaskEdit may leave it null,
     * unlike TaskDetail, where repeat is always encoded.
     */
    override fun allocationSize(value: TaskEdit) = (
            FfiConverterString.allocationSize(value.title) +
            FfiConverterOptionalString.allocationSize(value.due) +
            FfiConverterString.allocationSize(value.categoryId) +
            FfiConverterOptionalString.allocationSize(value.note) +
            FfiConverterOptionalTypeRepeat.allocationSize(value.repeat)
    )

    override fun write(value: TaskEdit, buf: ByteBuffer) {
            FfiConverterString.write(value.title, buf)
            FfiConverterOptionalString.write(value.due, buf)
            FfiConverterString.write(value.categoryId, buf)
            FfiConverterOptionalString.write(value.note, buf)
            FfiConverterOptionalTypeRepeat.write(value.repeat, buf)
    }
}
