/*
 * Converts BlindRequest to and from a buffer as two byte arrays, blinded followed by secret. read,
 * allocationSize and write must keep that order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeBlindRequest: FfiConverterRustBuffer<BlindRequest> {
    override fun read(buf: ByteBuffer): BlindRequest {
        return BlindRequest(
            blinded = FfiConverterByteArray.read(buf),
            secret = FfiConverterByteArray.read(buf),
        )
    }

    /**
     * This is the combined encoded size of both arrays, which the caller uses to size the buffer
     * before write.
     */
    override fun allocationSize(value: BlindRequest) = (
            FfiConverterByteArray.allocationSize(value.blinded) +
            FfiConverterByteArray.allocationSize(value.secret)
    )

    override fun write(value: BlindRequest, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.blinded, buf)
            FfiConverterByteArray.write(value.secret, buf)
    }
}
