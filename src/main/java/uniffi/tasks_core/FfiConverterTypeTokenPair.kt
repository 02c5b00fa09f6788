/*
 * Serializes a TokenPair as its token string followed by the tokenHash byte array and reads them
 * back in the same order. allocationSize is the sum of the two field sizes.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeTokenPair: FfiConverterRustBuffer<TokenPair> {
    override fun read(buf: ByteBuffer): TokenPair {
        return TokenPair(
            token = FfiConverterString.read(buf),
            tokenHash = FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: TokenPair) = (
            FfiConverterString.allocationSize(value.token) +
            FfiConverterByteArray.allocationSize(value.tokenHash)
    )

    override fun write(value: TokenPair, buf: ByteBuffer) {
            FfiConverterString.write(value.token, buf)
            FfiConverterByteArray.write(value.tokenHash, buf)
    }
}
