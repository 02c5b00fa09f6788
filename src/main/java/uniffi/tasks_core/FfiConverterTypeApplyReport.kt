/*
 * Encodes an ApplyReport as the applied and rejected UInt counts, the changed flag, and then
 * lastSeq as a ULong. The buffer holds no field names, so the shared field order across read,
 * allocationSize and write keeps the fields aligned.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeApplyReport: FfiConverterRustBuffer<ApplyReport> {
    override fun read(buf: ByteBuffer): ApplyReport {
        return ApplyReport(
            applied = FfiConverterUInt.read(buf),
            rejected = FfiConverterUInt.read(buf),
            changed = FfiConverterBoolean.read(buf),
            lastSeq = FfiConverterULong.read(buf),
        )
    }

    /**
     * No padding is added between fields, so the size is just the sum of the four field sizes.
     */
    override fun allocationSize(value: ApplyReport): ULong = (
            FfiConverterUInt.allocationSize(value.applied) +
            FfiConverterUInt.allocationSize(value.rejected) +
            FfiConverterBoolean.allocationSize(value.changed) +
            FfiConverterULong.allocationSize(value.lastSeq)
    )

    override fun write(value: ApplyReport, buf: ByteBuffer) {
            FfiConverterUInt.write(value.applied, buf)
            FfiConverterUInt.write(value.rejected, buf)
            FfiConverterBoolean.write(value.changed, buf)
            FfiConverterULong.write(value.lastSeq, buf)
    }
}
