/*
 * Moves NewAttachment records across the native boundary as a byte sequence. read, write and
 * allocationSize each walk the ten fields, id through kind, in the same order. The read order must
 * also match the NewAttachment constructor's parameter order, because the arguments are passed by
 * position. allocationSize is a sum of per-field sizes, so it reflects the exact value that is
 * later written.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeNewAttachment: FfiConverterRustBuffer<NewAttachment> {
  override fun read(buf: ByteBuffer): NewAttachment {
      return NewAttachment(
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterULong.read(buf),
          FfiConverterString.read(buf),
          FfiConverterByteArray.read(buf),
          FfiConverterString.read(buf),
          FfiConverterULong.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterTypeAttachmentKind.read(buf),
      )
  }

  override fun allocationSize(value: NewAttachment) = (
            FfiConverterString.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterString.allocationSize(value.`mediaType`) +
            FfiConverterULong.allocationSize(value.`size`) +
            FfiConverterString.allocationSize(value.`sha256`) +
            FfiConverterByteArray.allocationSize(value.`key`) +
            FfiConverterString.allocationSize(value.`fileId`) +
            FfiConverterULong.allocationSize(value.`chunks`) +
            FfiConverterOptionalString.allocationSize(value.`thumbFileId`) +
            FfiConverterTypeAttachmentKind.allocationSize(value.`kind`)
  )

  override fun write(value: NewAttachment, buf: ByteBuffer) {
              FfiConverterString.write(value.`id`, buf)
              FfiConverterString.write(value.`name`, buf)
              FfiConverterString.write(value.`mediaType`, buf)
              // size and chunks are the two unsigned 64-bit fields. They sit between string
              // fields, so a change in their position would shift how every later field is
              // decoded.
              FfiConverterULong.write(value.`size`, buf)
              FfiConverterString.write(value.`sha256`, buf)
              FfiConverterByteArray.write(value.`key`, buf)
              FfiConverterString.write(value.`fileId`, buf)
              FfiConverterULong.write(value.`chunks`, buf)
              // thumbFileId is the only optional field. A null value is still encoded through the
              // optional converter, so kind, which follows it, stays where the reader expects it.
              FfiConverterOptionalString.write(value.`thumbFileId`, buf)
              FfiConverterTypeAttachmentKind.write(value.`kind`, buf)
  }
}
