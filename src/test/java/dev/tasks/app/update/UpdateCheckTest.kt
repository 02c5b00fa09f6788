package dev.tasks.app.update

import dev.tasks.app.sync.AccountBed
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /** The manual check reads latest.json from tasks.example; a download outside updates.example is refused. */
    @Test
    fun manualCheckFindsANewerVersion() = runBlocking {
        val relay = AccountBed.relay
        val prefs = updatePrefs(RuntimeEnvironment.getApplication())
        val check = UpdateCheck("https://tasks.example:${relay.port}/latest.json", AccountBed.http, prefs, 10) { 1_000L }
        relay.latest.writeText("""{"versionCode":10,"versionName":"0.4.1","url":"https://updates.example/a.apk"}""")
        assertEquals(UpdateResult.UpToDate, check.checkNow())
        relay.latest.writeText("""{"versionCode":11,"versionName":"0.5.0","url":"https://updates.example/b.apk"}""")
        assertEquals(UpdateResult.Available(LatestVersion(11, "0.5.0", "https://updates.example/b.apk")), check.checkNow())
        // A string with the escapes JSON allows (here \r\n) is read like any other.
        relay.latest.writeText("""{"versionCode":11,"versionName":"0.5.0","url":"https://updates.example/b.apk","notes":"Faster sync.\r\nFewer crashes."}""")
        assertEquals(UpdateResult.Available(LatestVersion(11, "0.5.0", "https://updates.example/b.apk")), check.checkNow())
        // The start-up check is throttled; the manual one is not.
        assertEquals(UpdateResult.Skipped, check.check())
        relay.latest.writeText("""{"versionCode":12,"versionName":"0.6.0","url":"https://elsewhere.example/c.apk"}""")
        assertEquals(UpdateResult.Failed, check.checkNow())
        relay.latest.delete()
        assertEquals(UpdateResult.Failed, check.checkNow())
    }
}
