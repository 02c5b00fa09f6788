package uniffi.tasks_core

import com.sun.jna.Structure

/**
 * Call status for FFI calls. Status codes: success (0), error (1),
 * panic (2). Details of a failed call are carried in `error_buf`.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    /**
     * JNA maps these public fields to the native struct in the FieldOrder listed above, so a
     * rename must update that list too.
     */
    @JvmField
    var code: Byte = 0

    @JvmField
    var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    val isSuccess: Boolean get() = code == 0.toByte()
    val isError: Boolean get() = code == 1.toByte()
    /**
     * A code other than 0, 1 or 2 makes all three checks false.
     */
    val isPanic: Boolean get() = code == 2.toByte()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    companion object {
        fun create(
            code: Byte,
            errorBuf: RustBuffer.ByValue,
        ): UniffiRustCallStatus.ByValue {
            val rcs = UniffiRustCallStatus.ByValue()
            rcs.code = code
            rcs.error_buf = errorBuf
            return rcs
        }
    }
}
