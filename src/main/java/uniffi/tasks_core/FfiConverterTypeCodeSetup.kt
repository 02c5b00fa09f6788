/*
 * Converts CodeSetup to and from a buffer as the writeToken string followed by the pakeHost bytes,
 * in that order in read, allocationSize and write.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeCodeSetup: FfiConverterRustBuffer<CodeSetup> {
    override fun read(buf: ByteBuffer): CodeSetup {
        return CodeSetup(
            writeToken = FfiConverterString.read(buf),
            pakeHost = FfiConverterByteArray.read(buf),
        )
    }

    /**
     * This is the sum of both fields' encoded sizes, used to allocate the buffer before write.
     */
    override fun allocationSize(value: CodeSetup) = (
            FfiConverterString.allocationSize(value.writeToken) +
            FfiConverterByteArray.allocationSize(value.pakeHost)
    )

    override fun write(value: CodeSetup, buf: ByteBuffer) {
            FfiConverterString.write(value.writeToken, buf)
            FfiConverterByteArray.write(value.pakeHost, buf)
    }
}
