/*
 * Holds a device id, a member id and two boolean flags, compared by value.
 */
package uniffi.tasks_core

data class DeviceRecord (
    var deviceId: kotlin.String, 
    var memberId: kotlin.String, 
    var hasWrappingKey: kotlin.Boolean, 
    var recovery: kotlin.Boolean
) {
    
    companion object
}
