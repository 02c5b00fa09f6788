/*
 * Serializes a PushTicketRecord as counterEnd through the signed Int converter followed by
 * logEntries through the UInt converter. The buffer holds no field markers, so read relies on
 * matching write's order, and the size sum must cover both fields.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypePushTicketRecord: FfiConverterRustBuffer<PushTicketRecord> {
    override fun read(buf: ByteBuffer): PushTicketRecord {
        return PushTicketRecord(
            FfiConverterInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: PushTicketRecord) = (
            FfiConverterInt.allocationSize(value.`counterEnd`) +
            FfiConverterUInt.allocationSize(value.`logEntries`)
    )

    override fun write(value: PushTicketRecord, buf: ByteBuffer) {
            FfiConverterInt.write(value.`counterEnd`, buf)
            FfiConverterUInt.write(value.`logEntries`, buf)
    }
}
