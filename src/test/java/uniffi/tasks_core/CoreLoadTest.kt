package uniffi.tasks_core

import org.junit.Assert.assertEquals
import org.junit.Test

class CoreLoadTest {
    /** The library passes the bindings' contract-version and checksum checks, and answers a call. */
    @Test
    fun coreLoadsAndHashesTokens() {
        uniffiEnsureInitialized()
        assertEquals(
            "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08",
            tokenHash("test").joinToString("") { "%02x".format(it) },
        )
    }
}
