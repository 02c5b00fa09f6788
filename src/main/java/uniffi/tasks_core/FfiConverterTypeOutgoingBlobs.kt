/*
 * Converts OutgoingBlobs to and from a buffer: a list of byte arrays for log, an optional data
 * array, a push-ticket record and the stuck flag. They are read and written in that order, and
 * allocationSize sums their sizes.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingBlobs: FfiConverterRustBuffer<OutgoingBlobs> {
  override fun read(buf: ByteBuffer): OutgoingBlobs {
      return OutgoingBlobs(
          FfiConverterSequenceByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
          FfiConverterTypePushTicketRecord.read(buf),
          FfiConverterBoolean.read(buf),
      )
  }

  override fun allocationSize(value: OutgoingBlobs) = (
            FfiConverterSequenceByteArray.allocationSize(value.`log`) +
            FfiConverterOptionalByteArray.allocationSize(value.`data`) +
            FfiConverterTypePushTicketRecord.allocationSize(value.`ticket`) +
            FfiConverterBoolean.allocationSize(value.`stuck`)
  )

  override fun write(value: OutgoingBlobs, buf: ByteBuffer) {
              // log is a sequence, so its encoded size grows with both the number of entries and
              // their lengths.
              FfiConverterSequenceByteArray.write(value.`log`, buf)
              FfiConverterOptionalByteArray.write(value.`data`, buf)
              FfiConverterTypePushTicketRecord.write(value.`ticket`, buf)
              FfiConverterBoolean.write(value.`stuck`, buf)
  }
}
