// Starts the relay stand-in (stubs/relay, main class dev.tasks.relay.RelayMain) as a child process of this JVM,
// on a free port of 127.0.0.1, with its state and certificate under [dir] and the email codes it sends appended
// to [outbox]. Its console lines are passed on to [echo]. It serves [latest] (when written) as /latest.json.
// Its port is written to <dir>/port, so that another JVM can [attach] to it.
package dev.tasks.stubs

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class RelayProcess(val dir: File, val outbox: File = File(dir, "outbox.txt"), private val echo: (String) -> Unit = {}) {
    val latest get() = File(dir, "latest.json")

    private var process: Process? = null

    /** The port the relay listens on, once [start] returned. */
    var port = 0
        private set

    /** The PKCS12 truststore holding the relay's self-signed certificate (password [TRUST_PASSWORD]). */
    val trustStore get() = File(dir, "relay-trust.p12")

    fun start(): RelayProcess {
        dir.mkdirs()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"), "dev.tasks.relay.RelayMain",
            "--port", "0", "--dir", dir.path, "--outbox", outbox.path, "--latest", latest.path,
            // The start command also gives the update check's fixed port (443 of tasks.example, as root).
            *System.getProperty("relay.extra.port")?.takeIf { it != "0" }?.let { arrayOf("--port", it) }.orEmpty(),
        ).redirectErrorStream(true).start()
        process = p
        // The relay goes with this JVM, however it ends.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val listening = CompletableFuture<Int>()
        Thread({
            p.inputStream.bufferedReader().forEachLine { line ->
                LISTENING.matchEntire(line)?.let { listening.complete(it.groupValues[1].toInt()) }
                echo(line)
            }
            listening.completeExceptionally(IllegalStateException("the relay stand-in exited (${p.waitFor()})"))
        }, "relay-console").apply { isDaemon = true }.start()
        port = listening.get(60, TimeUnit.SECONDS)
        File(dir, "port").writeText("$port")
        return this
    }

    /** Takes the relay another JVM started in [dir] (its port file) instead of starting one. */
    fun attach(): RelayProcess {
        val file = File(dir, "port")
        require(file.exists()) { "no relay runs in $dir: start the first phone's session first" }
        port = file.readText().trim().toInt()
        return this
    }

    /** The newest code the relay sent to [email], read from the outbox (`<email> <purpose> <code>` lines). */
    fun lastCode(email: String): String? =
        if (!outbox.exists()) null
        else outbox.readLines().map { it.split(' ') }.lastOrNull { it.size >= 3 && it[0] == email }?.last()

    fun stop() {
        process?.let { it.destroy(); it.waitFor(10, TimeUnit.SECONDS); File(dir, "port").delete() }
        process = null
    }

    companion object {
        const val TRUST_PASSWORD = "changeit"
        private val LISTENING = Regex("relay listening on (\\d+)")
    }
}
