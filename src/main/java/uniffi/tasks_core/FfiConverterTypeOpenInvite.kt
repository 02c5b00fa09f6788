/*
 * Encodes and decodes OpenInvite records for the native side. read rebuilds the record from eight
 * consecutive fields, and write emits the same eight in the same order. allocationSize sums what
 * each field's converter reports, so the target buffer can be allocated first. Nested types,
 * namely the invite stage, the kind and the optional code setup, are handed to their own
 * converters, which decide how those parts are laid out.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeOpenInvite: FfiConverterRustBuffer<OpenInvite> {
  override fun read(buf: ByteBuffer): OpenInvite {
      return OpenInvite(
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterByteArray.read(buf),
          FfiConverterTypeInviteStage.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterTypeInviteKind.read(buf),
          FfiConverterOptionalTypeCodeSetup.read(buf),
          FfiConverterOptionalString.read(buf),
      )
  }

  override fun allocationSize(value: OpenInvite) = (
            FfiConverterString.allocationSize(value.`mailboxId`) +
            FfiConverterString.allocationSize(value.`link`) +
            FfiConverterByteArray.allocationSize(value.`writeHash`) +
            FfiConverterTypeInviteStage.allocationSize(value.`stage`) +
            FfiConverterOptionalString.allocationSize(value.`revokeDevice`) +
            FfiConverterTypeInviteKind.allocationSize(value.`kind`) +
            FfiConverterOptionalTypeCodeSetup.allocationSize(value.`codeSetup`) +
            FfiConverterOptionalString.allocationSize(value.`code`)
  )

  override fun write(value: OpenInvite, buf: ByteBuffer) {
              FfiConverterString.write(value.`mailboxId`, buf)
              FfiConverterString.write(value.`link`, buf)
              FfiConverterByteArray.write(value.`writeHash`, buf)
              FfiConverterTypeInviteStage.write(value.`stage`, buf)
              // revokeDevice, codeSetup and code may be null. Each is still written through its
              // optional converter, so the fields after it keep their place in the sequence.
              FfiConverterOptionalString.write(value.`revokeDevice`, buf)
              FfiConverterTypeInviteKind.write(value.`kind`, buf)
              FfiConverterOptionalTypeCodeSetup.write(value.`codeSetup`, buf)
              FfiConverterOptionalString.write(value.`code`, buf)
  }
}
