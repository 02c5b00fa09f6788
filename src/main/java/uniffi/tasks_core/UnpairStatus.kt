package uniffi.tasks_core

import kotlin.ULong

/**
 * Relay's view of a device's unpair state.
 */
data class UnpairStatus (
    var `unpairedOnRelay`: Boolean, 
    var `rotatedOnRelay`: Boolean, 
    var `rotationPending`: Boolean, 
    var `neverAdded`: Boolean, 
    var `epochOnRelay`: ULong
) {
    /**
     * Left empty so extension functions can be declared on the companion.
     */
    companion object
}
