// Starts the relay stand-in (stubs/relay, main class dev.tasks.relay.RelayMain) as a child process of this JVM,
// on a free port of 127.0.0.1, with its state and certificate under [dir] and the email codes it sends appended
// to [outbox]. Its console lines are passed on to [echo]. It serves [latest] (when written) as /latest.json.
// Its port is written to <dir>/port, so that another JVM can [attach] to it, and its process id to <dir>/pid.
// Started [detached] (the start command's -Dstart.keep), it runs on after this JVM: its console goes to
// <dir>/console.txt, followed from here while this JVM runs, and a later kept start takes it again or starts it
// again on its saved state and port.
package dev.tasks.stubs

import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Socket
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

    /** The relay's console, when it runs [detached]. */
    val console get() = File(dir, "console.txt")

    fun start(port: Int = 0, detached: Boolean = false): RelayProcess {
        dir.mkdirs()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val builder = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"), RELAY_MAIN,
            "--port", "$port", "--dir", dir.path, "--outbox", outbox.path, "--latest", latest.path,
            // The start command also gives the update check's fixed port (443 of tasks.example, as root).
            *System.getProperty("relay.extra.port")?.takeIf { it != "0" }?.let { arrayOf("--port", it) }.orEmpty(),
        ).redirectErrorStream(true)
        if (detached) builder.redirectOutput(ProcessBuilder.Redirect.appendTo(console))
        val from = console.length()
        val p = builder.start()
        process = p
        // The relay goes with this JVM, however it ends, unless it runs on.
        if (!detached) Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        File(dir, "pid").writeText("${p.pid()}")
        val listening = CompletableFuture<Int>()
        Thread({
            val lines = if (detached) follow(from, p.toHandle()) else p.inputStream.bufferedReader().lineSequence()
            lines.forEach { line ->
                LISTENING.matchEntire(line)?.let { listening.complete(it.groupValues[1].toInt()) }
                echo(line)
            }
            listening.completeExceptionally(IllegalStateException("the relay stand-in exited (${p.waitFor()})"))
        }, "relay-console").apply { isDaemon = true }.start()
        this.port = listening.get(60, TimeUnit.SECONDS)
        File(dir, "port").writeText("${this.port}")
        return this
    }

    /** The lines [console] gets from byte [from] on, while [relay] runs. */
    private fun follow(from: Long, relay: ProcessHandle): Sequence<String> = sequence {
        RandomAccessFile(console, "r").use { file ->
            file.seek(from)
            while (true) {
                val line = file.readLine()
                if (line != null) yield(String(line.toByteArray(Charsets.ISO_8859_1)))
                else if (relay.isAlive) Thread.sleep(100)
                else break
            }
        }
    }

    /** Takes the relay another JVM started in [dir] (its port file) instead of starting one. */
    fun attach(): RelayProcess {
        val file = File(dir, "port")
        require(file.exists()) { "no relay runs in $dir: start the first phone's session first" }
        port = file.readText().trim().toInt()
        return this
    }

    /** Whether the relay of <dir>/port answers on it (one a kept start left running). */
    fun answers(): Boolean = File(dir, "port").takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull()?.let { p ->
        try { Socket().use { it.connect(InetSocketAddress("127.0.0.1", p), 1000) }; true } catch (e: java.io.IOException) { false }
    } ?: false

    /** Takes the relay a kept start left running, its console lines passed on to echo from now on. */
    fun reattach(): RelayProcess {
        attach()
        val relay = ProcessHandle.of(File(dir, "pid").readText().trim().toLong()).orElse(null)
        if (relay != null) Thread({ follow(console.length(), relay).forEach(echo) }, "relay-console").apply { isDaemon = true }.start()
        return this
    }

    /** Stops the relay a kept start left running in [dir] (<dir>/pid), if it still runs. */
    fun stopLeft() {
        val pid = File(dir, "pid").takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull() ?: return
        // Its command line (whole in /proc: ProcessHandle cuts it at 4096 characters) names the relay.
        if (RELAY_MAIN !in runCatching { File("/proc/$pid/cmdline").readText() }.getOrDefault("")) return
        val relay = ProcessHandle.of(pid).orElse(null) ?: return
        relay.destroy()
        relay.onExit().completeOnTimeout(relay, 10, TimeUnit.SECONDS).join()
        // One held with kill -STOP does not end on SIGTERM.
        if (relay.isAlive) { relay.destroyForcibly(); relay.onExit().join() }
        File(dir, "port").delete()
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
        private const val RELAY_MAIN = "dev.tasks.relay.RelayMain"
    }
}
