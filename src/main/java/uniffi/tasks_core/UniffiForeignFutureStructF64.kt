/*
 * JNA structure holding a Double returnValue followed by a by-value UniffiRustCallStatus, in the
 * order FieldOrder fixes; the nested UniffiByValue subclass marks it for passing by value.
 */
package uniffi.tasks_core

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructF64(
    @JvmField internal var `returnValue`: Double = 0.0,
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: Double = 0.0,
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureStructF64(`returnValue`,`callStatus`,), Structure.ByValue

   /**
    * callStatus is copied as an object reference, so both structs then share one status object.
    */
   internal fun uniffiSetValue(other: UniffiForeignFutureStructF64) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }

}
