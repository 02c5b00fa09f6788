/*
 * Serializes a VaultRequest as four required strings followed by an optional payload. It rebuilds
 * the request from a buffer by reading the same five values in that order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeVaultRequest: FfiConverterRustBuffer<VaultRequest> {
    override fun read(buf: ByteBuffer): VaultRequest {
        // The first four reads are positional (listId, vaultDeviceId, request, token) and match
        // the order in write.
        return VaultRequest(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: VaultRequest): ULong = (
            FfiConverterString.allocationSize(value.`listId`)
            + FfiConverterString.allocationSize(value.`vaultDeviceId`)
            + FfiConverterString.allocationSize(value.`request`)
            + FfiConverterString.allocationSize(value.`token`)
            + FfiConverterOptionalString.allocationSize(value.`payload`)
    )

    override fun write(value: VaultRequest, buf: ByteBuffer) {
        FfiConverterString.write(value.`listId`, buf)
        FfiConverterString.write(value.`vaultDeviceId`, buf)
        FfiConverterString.write(value.`request`, buf)
        FfiConverterString.write(value.`token`, buf)
        // The payload is written last through the optional converter, matching the final read.
        FfiConverterOptionalString.write(value.`payload`, buf)
    }
}
