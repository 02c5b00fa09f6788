/*
 * Writes a VaultList as its id, name, epoch map and removed flag, and reads them back in the same
 * sequence.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeVaultList: FfiConverterRustBuffer<VaultList> {
    override fun read(buf: ByteBuffer): VaultList {
        return VaultList(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterMapULongByteArray.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The epoch map's size comes from its own converter, so a larger map raises the total space
     * needed.
     */
    override fun allocationSize(value: VaultList): ULong = (
            FfiConverterString.allocationSize(value.`listId`)
            + FfiConverterString.allocationSize(value.`name`)
            + FfiConverterMapULongByteArray.allocationSize(value.`epochs`)
            + FfiConverterBoolean.allocationSize(value.`removed`)
    )

    /**
     * The order here sets the byte layout that read relies on.
     */
    override fun write(value: VaultList, buf: ByteBuffer) {
        FfiConverterString.write(value.`listId`, buf)
        FfiConverterString.write(value.`name`, buf)
        FfiConverterMapULongByteArray.write(value.`epochs`, buf)
        FfiConverterBoolean.write(value.`removed`, buf)
    }
}
