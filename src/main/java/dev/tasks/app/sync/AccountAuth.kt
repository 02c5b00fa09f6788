/*
 * Bundles account and device credentials; its text form shows only vaultGroup.
 */
package dev.tasks.app.sync

data class AccountAuth(
    val token: String,
    val vaultGroup: String,
    val vaultDevice: String,
    val deviceToken: String,
) {
    override fun toString(): String = "AccountAuth(vaultGroup=$vaultGroup)"
}
