// The start command's phone switched off and on, and its install from before accounts (README, "Start the app"):
// a JUnit rule inside StandIns and outside the rule that launches MainActivity. With [keep] (-Dstart.keep=true),
// it puts back what the phone's last kept run left in <dir>/kept before MainActivity opens (the app's data folder:
// its files, shared preferences and databases; and the AndroidKeyStore stand-in's keys) and saves them there again
// when the run ends; without it the phone is a fresh install and forgets what a kept run left. With [older]
// (-Dstart.older=<list name>), a phone with no data begins as an install from before accounts: before MainActivity
// opens, the list [older] with two tasks is made through the app's own store code, with no account and no
// account-era marker.
package dev.tasks.stubs

import android.app.QueuedWork
import dev.tasks.app.data.RustListOpener
import dev.tasks.app.data.StorageKeys
import dev.tasks.app.data.UnlockResult
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

class KeptPhone(private val dir: File, private val keep: Boolean, private val older: String) : ExternalResource() {
    private val kept = File(dir, "kept")
    private val app get() = RuntimeEnvironment.getApplication()

    public override fun before() {
        if (!keep) kept.deleteRecursively()
        if (kept.isDirectory) {
            File(kept, "data").copyRecursively(app.dataDir, overwrite = true)
            AndroidKeyStoreProvider.load(File(kept, "keystore"))
            println("phone data and keys put back from $kept")
        } else if (older.isNotEmpty()) {
            runBlocking {
                check(StorageKeys.unlock(app) == UnlockResult.Ready) { "storage keys locked" }
                val today = LocalDate.now().toString()
                RustListOpener.create(app.filesDir, older).tasks.run {
                    addTask("Buy milk", null, null, null, today)
                    addTask("Call the plumber", null, null, null, today)
                }
            }
            println("an install from before accounts: the list \"$older\" with 2 tasks, no account")
        }
    }

    public override fun after() {
        if (!keep) return
        // The preferences' pending writes reach their files, as when the app goes to the background.
        QueuedWork.waitToFinish()
        val next = File(dir, "kept.new").apply { deleteRecursively() }
        app.dataDir.copyRecursively(File(next, "data"))
        AndroidKeyStoreProvider.save(File(next, "keystore"))
        kept.deleteRecursively()
        next.renameTo(kept)
        println("phone data and keys kept in $kept")
    }
}
