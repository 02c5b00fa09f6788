/*
 * Encodes an Abandoned as two optional strings back to back, removedMember first and then
 * revokeDevice, with no count or tag of its own.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeAbandoned: FfiConverterRustBuffer<Abandoned> {
    override fun read(buf: ByteBuffer): Abandoned {
        return Abandoned(
            removedMember = FfiConverterOptionalString.read(buf),
            revokeDevice = FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: Abandoned): ULong = (
            FfiConverterOptionalString.allocationSize(value.removedMember) +
            FfiConverterOptionalString.allocationSize(value.revokeDevice)
    )

    /**
     * This write order must match the argument order in read, or the two fields come back swapped.
     */
    override fun write(value: Abandoned, buf: ByteBuffer) {
            FfiConverterOptionalString.write(value.removedMember, buf)
            FfiConverterOptionalString.write(value.revokeDevice, buf)
    }
}
