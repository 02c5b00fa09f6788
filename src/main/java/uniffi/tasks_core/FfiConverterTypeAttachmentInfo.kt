/*
 * Converts AttachmentInfo values to and from a flat ByteBuffer by handing each field to its own
 * converter, one after another. The field order is the wire format shared with the code at the
 * other end of the buffer. read, allocationSize and write all walk the same fourteen fields in the
 * same order. A caller sizes the buffer with allocationSize before calling write. Reordering or
 * adding a field in only one of the three methods shifts every later field and corrupts decoding.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeAttachmentInfo: FfiConverterRustBuffer<AttachmentInfo> {
    override fun read(buf: ByteBuffer): AttachmentInfo {
        // Kotlin evaluates the named arguments in the order they are written, so each read takes
        // bytes from the buffer in exactly the sequence write puts them there.
        return AttachmentInfo(
            id = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            mediaType = FfiConverterString.read(buf),
            size = FfiConverterULong.read(buf),
            sha256 = FfiConverterString.read(buf),
            key = FfiConverterByteArray.read(buf),
            fileId = FfiConverterString.read(buf),
            chunks = FfiConverterULong.read(buf),
            thumbFileId = FfiConverterOptionalString.read(buf),
            `kind` = FfiConverterTypeAttachmentKind.read(buf),
            addedBy = FfiConverterString.read(buf),
            addedOn = FfiConverterString.read(buf),
            editedBy = FfiConverterOptionalString.read(buf),
            editedOn = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * This total has to equal the number of bytes write produces for the same value. If it is too
     * small, write runs out of room in a buffer sized from it.
     */
    override fun allocationSize(value: AttachmentInfo) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.mediaType) +
            FfiConverterULong.allocationSize(value.size) +
            FfiConverterString.allocationSize(value.sha256) +
            FfiConverterByteArray.allocationSize(value.key) +
            FfiConverterString.allocationSize(value.fileId) +
            FfiConverterULong.allocationSize(value.chunks) +
            FfiConverterOptionalString.allocationSize(value.thumbFileId) +
            FfiConverterTypeAttachmentKind.allocationSize(value.`kind`) +
            FfiConverterString.allocationSize(value.addedBy) +
            FfiConverterString.allocationSize(value.addedOn) +
            FfiConverterOptionalString.allocationSize(value.editedBy) +
            FfiConverterOptionalString.allocationSize(value.editedOn)
    )

    /**
     * A new field has to be written at the same position it is read in read and counted in
     * allocationSize.
     */
    override fun write(value: AttachmentInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterString.write(value.mediaType, buf)
            FfiConverterULong.write(value.size, buf)
            FfiConverterString.write(value.sha256, buf)
            FfiConverterByteArray.write(value.key, buf)
            FfiConverterString.write(value.fileId, buf)
            FfiConverterULong.write(value.chunks, buf)
            // thumbFileId, editedBy and editedOn use the optional-string converter because these
            // fields may be null.
            FfiConverterOptionalString.write(value.thumbFileId, buf)
            FfiConverterTypeAttachmentKind.write(value.`kind`, buf)
            FfiConverterString.write(value.addedBy, buf)
            FfiConverterString.write(value.addedOn, buf)
            FfiConverterOptionalString.write(value.editedBy, buf)
            FfiConverterOptionalString.write(value.editedOn, buf)
    }
}
