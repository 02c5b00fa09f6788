/*
 * Encodes a RelayFile as a fileId string, an optional finishedOn string and a deleting flag, in
 * that order, and decodes them in the same order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

object FfiConverterTypeRelayFile: FfiConverterRustBuffer<RelayFile> {
    override fun read(buf: ByteBuffer): RelayFile {
        return RelayFile(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: RelayFile): ULong {
        return (
            FfiConverterString.allocationSize(value.`fileId`) +
            FfiConverterOptionalString.allocationSize(value.`finishedOn`) +
            FfiConverterBoolean.allocationSize(value.`deleting`)
        )
    }

    override fun write(value: RelayFile, buf: ByteBuffer) {
        FfiConverterString.write(value.`fileId`, buf)
        // finishedOn may be null, so it goes through the optional-string converter here and in
        // allocationSize and read, keeping the three methods in agreement.
        FfiConverterOptionalString.write(value.`finishedOn`, buf)
        FfiConverterBoolean.write(value.`deleting`, buf)
    }
}
