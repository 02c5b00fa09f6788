/*
 * Serializes OutgoingSnapshot as the covers count followed by the bytes and signature arrays.
 * read, write and allocationSize must keep this order. The two byte arrays cannot be told apart in
 * the buffer, so swapping them would silently exchange their contents.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingSnapshot: FfiConverterRustBuffer<OutgoingSnapshot> {
  override fun read(buf: ByteBuffer): OutgoingSnapshot {
      return OutgoingSnapshot(
          FfiConverterULong.read(buf),
          FfiConverterByteArray.read(buf),
          FfiConverterByteArray.read(buf),
      )
  }

  override fun allocationSize(value: OutgoingSnapshot) = (
            FfiConverterULong.allocationSize(value.`covers`) +
            FfiConverterByteArray.allocationSize(value.`bytes`) +
            FfiConverterByteArray.allocationSize(value.`signature`)
  )

  override fun write(value: OutgoingSnapshot, buf: ByteBuffer) {
              FfiConverterULong.write(value.`covers`, buf)
              FfiConverterByteArray.write(value.`bytes`, buf)
              FfiConverterByteArray.write(value.`signature`, buf)
  }
}
