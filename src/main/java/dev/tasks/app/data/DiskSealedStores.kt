package dev.tasks.app.data

import java.io.File
import java.io.IOException

/**
 * [SealedStores] over the stores under [dir]: a list's snapshot, the legacy household list or
 * anything in the vault directory counts as a sealed store.
 */
class DiskSealedStores(private val dir: File) : SealedStores {
    override fun any(): Boolean {
        if (File(dir, "household/snapshot.bin").exists()) return true
        val lists = File(dir, "lists")
        if (lists.exists()) {
            val entries = lists.listFiles() ?: throw IOException("lists cannot be read")
            if (entries.any { File(it, "snapshot.bin").exists() }) return true
        }
        val vault = File(dir, PhoneWipe.VAULT)
        if (vault.exists()) {
            val entries = vault.listFiles() ?: throw IOException("vault cannot be read")
            if (entries.isNotEmpty()) return true
        }
        return false
    }
}
