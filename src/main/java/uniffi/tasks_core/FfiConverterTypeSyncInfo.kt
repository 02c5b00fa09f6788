/*
 * Encodes a SyncInfo as seven fields in a fixed order: listId, listName and deviceId strings, a
 * configured flag, optional relayUrl and groupId strings, and an unsigned 64-bit cursor. read
 * rebuilds the record positionally, so read, allocationSize and write must list the fields
 * identically.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

object FfiConverterTypeSyncInfo: FfiConverterRustBuffer<SyncInfo> {
    override fun read(buf: ByteBuffer): SyncInfo {
        return SyncInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: SyncInfo): ULong {
        return (
            FfiConverterString.allocationSize(value.`listId`) +
            FfiConverterString.allocationSize(value.`listName`) +
            FfiConverterString.allocationSize(value.`deviceId`) +
            FfiConverterBoolean.allocationSize(value.`configured`) +
            FfiConverterOptionalString.allocationSize(value.`relayUrl`) +
            FfiConverterOptionalString.allocationSize(value.`groupId`) +
            FfiConverterULong.allocationSize(value.`cursor`)
        )
    }

    override fun write(value: SyncInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.`listId`, buf)
        FfiConverterString.write(value.`listName`, buf)
        FfiConverterString.write(value.`deviceId`, buf)
        FfiConverterBoolean.write(value.`configured`, buf)
        // relayUrl and groupId can be null, so they use the optional converter in all three
        // methods. Using the plain string converter in just one method would misalign every later
        // field.
        FfiConverterOptionalString.write(value.`relayUrl`, buf)
        FfiConverterOptionalString.write(value.`groupId`, buf)
        // cursor is the last field, so misreading any earlier field shifts the position it is read
        // from.
        FfiConverterULong.write(value.`cursor`, buf)
    }
}
