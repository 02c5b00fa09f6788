// The start command's driver (README, "Start the app"): launches MainActivity under Robolectric with the
// stand-ins of StandIns, then reads commands on standard input, one a line, and after each prints the texts
// on screen and writes a PNG of the screen to <start.dir>/shots/NNN.png:
//   tap <text>         tap what shows <text>, else what has it as description; exact first, then a part of it
//   type <text>        type into the focused field (else into the first field on screen)
//   back               press the back button
//   scan <text>        hold a QR code of <text> in front of the camera (while the command's screen settles)
//   pick <file>        answer the open photo or document picker with <file>
//   shot <file.png>    write a screenshot to <file.png>
//   quit               stop (so does the end of the input)
// Intents the app sends out (VIEW, SEND, pickers) are printed as "intent: ..." and appended to <start.dir>/intents.txt.
// Its name is not one that surefire runs; run it with `mvn -q test-compile </dev/null && mvn -q exec:exec@start`.
package dev.tasks.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = [CameraStandIn::class])
class StartSession {
    private val dir = File(System.getProperty("start.dir", "target/start")).absoluteFile
    private val standIns = StandIns(File(dir, "relay")) { println("relay: $it") }
    // Looked up by name, so that these test sources compile while MainActivity is among the pom's excludes.
    private val compose = createAndroidComposeRule(Class.forName("dev.tasks.app.MainActivity").asSubclass(ComponentActivity::class.java))

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private val shots = File(dir, "shots")
    private var shotCount = 0

    @Test
    fun session() {
        shots.deleteRecursively()
        shots.mkdirs()
        File(dir, "intents.txt").delete()
        println("relay stand-in on port ${standIns.relay.port}; email codes go to ${standIns.relay.outbox}")
        report()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            CameraStandIn.takeAway()
            try {
                when (command) {
                    "tap" -> tap(arg)
                    "type" -> type(arg)
                    "back" -> Espresso.pressBackUnconditionally()
                    "scan" -> {
                        CameraStandIn.show(arg)
                        if (!CameraStandIn.feed()) println("the camera is not open")
                    }
                    "pick" -> println(PickedFiles.answer(compose.activity, File(arg))?.let { "picked $arg for $it" } ?: "no picker is open")
                    "shot" -> { shot(File(arg)); println("wrote $arg"); continue }
                    "quit" -> break
                    else -> { println("commands: tap <text>, type <text>, back, scan <text>, pick <file>, shot <file.png>, quit"); continue }
                }
            } catch (e: AssertionError) {
                println("could not $command: ${e.message?.lineSequence()?.firstOrNull()}")
            } catch (e: IllegalArgumentException) {
                println("could not $command: ${e.message}")
            } catch (e: Exception) {
                // The app failed inside the command: the trace goes to the error stream and the session goes on.
                e.printStackTrace()
                println("the app threw $e")
            }
            report()
        }
    }

    private fun tap(text: String) {
        val node = find(hasText(text)) ?: find(hasContentDescription(text))
            ?: find(hasText(text, substring = true, ignoreCase = true))
            ?: find(hasContentDescription(text, substring = true, ignoreCase = true))
            ?: throw IllegalArgumentException("nothing on screen shows \"$text\"")
        compose.onNode(SemanticsMatcher("id ${node.id}") { it.id == node.id }).performClick()
    }

    private fun type(text: String) {
        val field = find(isFocused() and hasSetTextAction()) ?: find(hasSetTextAction())
            ?: throw IllegalArgumentException("no text field on screen")
        compose.onNode(SemanticsMatcher("id ${field.id}") { it.id == field.id }).performTextInput(text)
    }

    /** The first node on screen that [matcher] matches, in reading order. */
    private fun find(matcher: SemanticsMatcher): SemanticsNode? =
        inReadingOrder(compose.onAllNodes(matcher).fetchSemanticsNodes()).firstOrNull()

    /**
     * The nodes on screen, window by window (the activity's first), in lines from top to bottom (a node that
     * starts above the middle of a line's first node is on that line) and each line from left to right.
     */
    private fun inReadingOrder(nodes: List<SemanticsNode>): List<SemanticsNode> {
        val windows = LinkedHashMap<Int, MutableList<SemanticsNode>>()
        nodes.filter(::onScreen).forEach { windows.getOrPut(rootOf(it).id) { ArrayList() } += it }
        return windows.values.flatMap { inWindow ->
            val lines = ArrayList<MutableList<SemanticsNode>>()
            for (node in inWindow.sortedBy { it.boundsInRoot.top }) {
                val first = lines.lastOrNull()?.first()?.boundsInRoot
                if (first == null || node.boundsInRoot.top >= first.center.y) lines += ArrayList<SemanticsNode>()
                lines.last() += node
            }
            lines.flatMap { line -> line.sortedBy { it.boundsInRoot.left } }
        }
    }

    private fun rootOf(node: SemanticsNode): SemanticsNode {
        var root = node
        while (true) root = root.parent ?: return root
    }

    /** Waits until the screen stops changing (work on other threads included), then prints it and writes a PNG. */
    private fun report() {
        settle()
        if (compose.activity.isFinishing) println("(the app's activity finished)")
        shotCount++
        val file = File(shots, "%03d.png".format(shotCount))
        shot(file)
        println("screen ${file.path}:")
        screenTexts().forEach { println("  $it") }
        outgoingIntents()
    }

    private fun settle() {
        var last: List<String>? = null
        var same = 0
        val until = System.currentTimeMillis() + SETTLE_MAX_MS
        while (same < SETTLE_ROUNDS && System.currentTimeMillis() < until) {
            Thread.sleep(STEP.toMillis())
            CameraStandIn.feed()
            shadowOf(Looper.getMainLooper()).idleFor(STEP)
            compose.waitForIdle()
            val now = screenTexts()
            if (now == last) same++ else { same = 0; last = now }
        }
    }

    /** The texts, descriptions and field contents on screen, window by window, in reading order. */
    private fun screenTexts(): List<String> =
        inReadingOrder(compose.onAllNodes(SHOWS, useUnmergedTree = true).fetchSemanticsNodes())
            .flatMap { node ->
                val c = node.config
                buildList {
                    c.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                    c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("($it)") }
                    c.getOrNull(SemanticsProperties.EditableText)?.let {
                        add("[field${if (c.getOrNull(SemanticsProperties.Focused) == true) ", focused" else ""}: \"$it\"]")
                    }
                }
            }

    private fun onScreen(node: SemanticsNode): Boolean {
        val root = rootOf(node)
        val b = node.boundsInRoot
        return b.width > 0 && b.height > 0 && b.right > 0 && b.bottom > 0 &&
            b.left < root.size.width && b.top < root.size.height
    }

    /** Draws the activity's window and every window over it (dialogs, sheets) into one picture. */
    private fun shot(file: File) {
        val main = compose.activity.window.decorView
        val picture = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        main.draw(canvas)
        for (root in WindowManagerGlobal.getInstance().windowViews) {
            if (root === main || root.visibility != View.VISIBLE || root.width == 0) continue
            val lp = root.layoutParams as? WindowManager.LayoutParams
            if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val vertical = (lp?.gravity ?: Gravity.CENTER) and Gravity.VERTICAL_GRAVITY_MASK
            val x = (main.width - root.width) / 2f
            val y = when (vertical) {
                Gravity.TOP -> 0f
                Gravity.BOTTOM -> (main.height - root.height).toFloat()
                else -> (main.height - root.height) / 2f
            }
            canvas.save()
            canvas.translate(x, y)
            root.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Prints the activities the app started since the last command and appends them to intents.txt. */
    private fun outgoingIntents() {
        val app = shadowOf(compose.activity.application)
        while (true) {
            val intent = app.nextStartedActivity ?: break
            val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            val line = describe(intent) + (inner?.let { " -> " + describe(it) } ?: "")
            println("intent: $line")
            File(dir, "intents.txt").appendText(line + "\n")
        }
    }

    private fun describe(i: Intent): String = listOfNotNull(
        i.action, i.dataString, i.type,
        i.getStringExtra(Intent.EXTRA_TEXT)?.let { "text=$it" },
        i.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)?.let { "stream=$it" },
    ).joinToString(" ")

    companion object {
        private val STEP: Duration = Duration.ofMillis(100)
        private val SHOWS = SemanticsMatcher("shows a text") {
            SemanticsProperties.Text in it.config || SemanticsProperties.ContentDescription in it.config ||
                SemanticsProperties.EditableText in it.config
        }
        private const val SETTLE_ROUNDS = 20
        private const val SETTLE_MAX_MS = 20_000L

        /** Runs the session as a program, without the JUnit runner's own console report. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartSession::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
