/*
 * Describes a vault device with its lists, an optional unpair progress, and holds that default to
 * empty.
 */
package uniffi.tasks_core

data class VaultDevice (
    var `vaultDeviceId`: String, 
    var `name`: String, 
    var `lists`: Map<String, String>, 
    var `thisDevice`: Boolean, 
    var `unpair`: UnpairProgress?, 
    var `holds`: List<String> = listOf()
) {
    companion object
}
