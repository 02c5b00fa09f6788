/*
 * Holds a one-byte result and a call status as a JNA structure, so native code can fill or read
 * them at the fixed offsets the field order gives.
 */
package uniffi.tasks_core

import com.sun.jna.Structure

/**
 * Result struct handed to UniffiForeignFutureCompleteI8: returnValue first, then callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructI8(
    @JvmField internal var `returnValue`: Byte = 0.toByte(),
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: Byte = 0.toByte(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructI8(`returnValue`,`callStatus`,), Structure.ByValue

   /**
    * callStatus is assigned by reference, so after this call both structures hold the same status
    * object.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructI8) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }

}
