// The device and server stand-ins one run of the app needs, as a JUnit rule to put outside the rule that
// launches MainActivity: it starts the relay stand-in afresh in [dir], points the app's relay setting at it,
// installs the AndroidKeyStore provider and the picker provider, grants the camera, and stops the relay
// afterwards. With [shared], it starts none: it takes the relay another run keeps in [dir] (a second phone of the
// start command), leaves it running and its files as they are. With [keep] (the start command's -Dstart.keep), the
// relay runs on after the run; the next kept run takes it again, or starts it again on its saved state and port
// (a start without keep stops it and begins afresh). The test class also names the camera shadow:
// @Config(shadows = [CameraStandIn::class]). The JVM
// must get -Djdk.net.hosts.file=stubs/android/hosts, -Djavax.net.ssl.trustStore=<dir>/relay-trust.p12 (password
// changeit) and --add-opens=java.base/java.io=ALL-UNNAMED (see the `start` execution in pom.xml).
package dev.tasks.stubs

import android.Manifest
import dev.tasks.app.sync.SyncConfig
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StandIns(
    private val dir: File,
    private val shared: Boolean = false,
    private val keep: Boolean = false,
    echo: (String) -> Unit = {},
) : ExternalResource() {
    val relay = RelayProcess(dir, echo = echo)

    public override fun before() {
        // Only a relay a kept run started is kept (a marker beside its state).
        val kept = keep && File(dir, KEPT).exists()
        if (shared) {
            relay.attach()
        } else if (kept && relay.answers()) {
            relay.reattach()
        } else {
            // The phones a kept relay served have its port in their data.
            val port = File(dir, "port").takeIf { kept && it.exists() }?.readText()?.trim()?.toInt() ?: 0
            relay.stopLeft()
            // Everything but the certificate (relay-*): the JVM trusts the one it loaded first.
            if (!kept) dir.listFiles { f -> !f.name.startsWith("relay-") }?.forEach { it.deleteRecursively() }
            relay.start(port, detached = keep)
            if (keep) File(dir, KEPT).createNewFile()
        }
        SyncConfig.override("https://$RELAY_HOST:${relay.port}")
        AndroidKeyStoreProvider.install()
        PickedFiles.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    public override fun after() {
        SyncConfig.override(null)
        if (!keep) relay.stop()
    }

    companion object {
        /** The relay's fixed host name; the hosts file maps it to this machine. */
        const val RELAY_HOST = "relay.tasks.example"
        private const val KEPT = "kept"
    }
}
