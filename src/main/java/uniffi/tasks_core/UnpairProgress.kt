/*
 * Holds unpair progress as a mutable data record; unreachable defaults to an empty list.
 */
package uniffi.tasks_core

import kotlin.ULong

data class UnpairProgress (
    var `done`: List<String>, 
    var `started`: Map<String, ULong>, 
    var `unpaired`: Boolean, 
    var `revoked`: Map<String, List<String>>, 
    var `unreachable`: List<String> = listOf()
) {
    companion object
}
