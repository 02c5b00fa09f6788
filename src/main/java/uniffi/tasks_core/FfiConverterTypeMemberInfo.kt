/*
 * Serializes MemberInfo field by field: read rebuilds it from a buffer, write appends its six
 * fields, and allocationSize totals their encoded sizes. All three must list the fields in one
 * order. The buffer holds no field names, so a reader that skipped or swapped a field would
 * misread every field after it.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeMemberInfo: FfiConverterRustBuffer<MemberInfo> {
  override fun read(buf: ByteBuffer): MemberInfo {
      return MemberInfo(
          FfiConverterString.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterTypeRole.read(buf),
          FfiConverterBoolean.read(buf),
          FfiConverterUInt.read(buf),
          FfiConverterBoolean.read(buf),
      )
  }

  override fun allocationSize(value: MemberInfo) = (
            FfiConverterString.allocationSize(value.`memberId`) +
            FfiConverterOptionalString.allocationSize(value.`name`) +
            FfiConverterTypeRole.allocationSize(value.`role`) +
            FfiConverterBoolean.allocationSize(value.`active`) +
            FfiConverterUInt.allocationSize(value.`devices`) +
            FfiConverterBoolean.allocationSize(value.`isYou`)
  )

  override fun write(value: MemberInfo, buf: ByteBuffer) {
              FfiConverterString.write(value.`memberId`, buf)
              FfiConverterOptionalString.write(value.`name`, buf)
              // role is passed to the Role converter, so its byte layout is set by that converter
              // rather than here.
              FfiConverterTypeRole.write(value.`role`, buf)
              FfiConverterBoolean.write(value.`active`, buf)
              FfiConverterUInt.write(value.`devices`, buf)
              FfiConverterBoolean.write(value.`isYou`, buf)
  }
}
