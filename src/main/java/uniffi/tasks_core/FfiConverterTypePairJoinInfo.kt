/*
 * Encodes PairJoinInfo for the native boundary: three strings (relay URL, mailbox id and write
 * token), an optional pakeJoin array and a required commit array. read, write and allocationSize
 * walk these fields in one shared order. read also relies on that order to match the constructor's
 * positional parameters.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypePairJoinInfo: FfiConverterRustBuffer<PairJoinInfo> {
  override fun read(buf: ByteBuffer): PairJoinInfo {
      return PairJoinInfo(
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterOptionalByteArray.read(buf),
          FfiConverterByteArray.read(buf),
      )
  }

  override fun allocationSize(value: PairJoinInfo) = (
            FfiConverterString.allocationSize(value.`relayUrl`) +
            FfiConverterString.allocationSize(value.`mailboxId`) +
            FfiConverterString.allocationSize(value.`writeToken`) +
            FfiConverterOptionalByteArray.allocationSize(value.`pakeJoin`) +
            FfiConverterByteArray.allocationSize(value.`commit`)
  )

  override fun write(value: PairJoinInfo, buf: ByteBuffer) {
              FfiConverterString.write(value.`relayUrl`, buf)
              FfiConverterString.write(value.`mailboxId`, buf)
              FfiConverterString.write(value.`writeToken`, buf)
              // pakeJoin may be null, while commit is always written as a full byte array.
              FfiConverterOptionalByteArray.write(value.`pakeJoin`, buf)
              FfiConverterByteArray.write(value.`commit`, buf)
  }
}
