/*
 * Converts MailboxSlots to and from the flat byte form that is passed in a buffer across the
 * foreign-function boundary. read builds the record by pulling six optional byte arrays in a fixed
 * order. write pushes them in that same order. allocationSize adds up their encoded sizes so a
 * caller can size the buffer before writing.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeMailboxSlots: FfiConverterRustBuffer<MailboxSlots> {
  override fun read(buf: ByteBuffer): MailboxSlots {
      // Constructor arguments are positional, so these six reads must follow the order of the
      // MailboxSlots parameters and match the write order below. An absent slot reads back as
      // null.
      return MailboxSlots(
          FfiConverterOptionalByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
      )
  }

  override fun allocationSize(value: MailboxSlots) = (
            FfiConverterOptionalByteArray.allocationSize(value.`commit`) +
            FfiConverterOptionalByteArray.allocationSize(value.`key`) +
            FfiConverterOptionalByteArray.allocationSize(value.`reveal`) +
            FfiConverterOptionalByteArray.allocationSize(value.`payload`) +
            FfiConverterOptionalByteArray.allocationSize(value.`pakeHost`) +
            FfiConverterOptionalByteArray.allocationSize(value.`pakeJoin`)
  )

  override fun write(value: MailboxSlots, buf: ByteBuffer) {
              FfiConverterOptionalByteArray.write(value.`commit`, buf)
              FfiConverterOptionalByteArray.write(value.`key`, buf)
              FfiConverterOptionalByteArray.write(value.`reveal`, buf)
              FfiConverterOptionalByteArray.write(value.`payload`, buf)
              FfiConverterOptionalByteArray.write(value.`pakeHost`, buf)
              FfiConverterOptionalByteArray.write(value.`pakeJoin`, buf)
  }
}
