/*
 * JNA structure holding a Float returnValue followed by a by-value UniffiRustCallStatus, in the
 * order FieldOrder fixes; the nested UniffiByValue subclass marks it for passing by value.
 */
package uniffi.tasks_core

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructF32(
    @JvmField internal var `returnValue`: Float = 0.0f,
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: Float = 0.0f,
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructF32(`returnValue`,`callStatus`,), Structure.ByValue

   /**
    * callStatus is copied as an object reference, so both structs then share one status object.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructF32) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }

}
