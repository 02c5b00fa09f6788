// The device and server stand-ins one run of the app needs, as a JUnit rule to put outside the rule that
// launches MainActivity: it starts the relay stand-in afresh in [dir], points the app's relay setting at it,
// installs the AndroidKeyStore provider and the picker provider, grants the camera, and stops the relay
// afterwards. With [shared], it starts none: it takes the relay another run keeps in [dir] (a second phone of the
// start command), leaves it running and its files as they are. The test class also names the camera shadow: @Config(shadows = [CameraStandIn::class]). The JVM
// must get -Djdk.net.hosts.file=stubs/android/hosts, -Djavax.net.ssl.trustStore=<dir>/relay-trust.p12 (password
// changeit) and --add-opens=java.base/java.io=ALL-UNNAMED (see the `start` execution in pom.xml).
package dev.tasks.stubs

import android.Manifest
import dev.tasks.app.sync.SyncConfig
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StandIns(private val dir: File, private val shared: Boolean = false, echo: (String) -> Unit = {}) : ExternalResource() {
    val relay = RelayProcess(dir, echo = echo)

    public override fun before() {
        if (shared) {
            relay.attach()
        } else {
            // Everything but the certificate (relay-*): the JVM trusts the one it loaded first.
            dir.listFiles { f -> !f.name.startsWith("relay-") }?.forEach { it.deleteRecursively() }
            relay.start()
        }
        SyncConfig.override("https://$RELAY_HOST:${relay.port}")
        AndroidKeyStoreProvider.install()
        PickedFiles.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    public override fun after() {
        SyncConfig.override(null)
        relay.stop()
    }

    companion object {
        /** The relay's fixed host name; the hosts file maps it to this machine. */
        const val RELAY_HOST = "relay.tasks.example"
    }
}
