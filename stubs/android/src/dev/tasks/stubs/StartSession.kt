// The start command's driver (README, "Start the app"): launches MainActivity under Robolectric with the
// stand-ins of StandIns, then reads commands on standard input, one a line, and after each prints the texts
// on screen and writes a PNG of the screen to <start.dir>/shots/NNN.png:
//   tap <text>         tap what shows <text>, else what has it as description; exact first, then a part of it
//   longpress <text>   press and hold it (its menu)
//   swipe left <text>  swipe a finger across the screen from right to left where <text> shows (swipe right: the other way)
//   type <text>        type into the focused field (else into the first field on screen)
//   clear              empty the focused field (else the first field on screen)
//   enter              the keyboard's action key on the focused field
//   paste              long press → Paste on the focused field (else the first): the clipboard's text goes in
//   back               press the back button
//   home               press the home button (the activity stops, the app's process lives on)
//   launch             open the app from the launcher (after back closed it, or home put it away)
//   open <link>        open a link from another app (a VIEW intent)
//   wait <seconds>     let time pass
//   scan <text>        hold a QR code of <text> in front of the camera (while the command's screen settles);
//   scan <file.png>    hold that picture (another phone's screenshot) in front of it
//   pick <file>        answer the open photo or document picker with <file>
//   shot <file.png>    write a screenshot to <file.png>
//   quit               stop (so does the end of the input)
// "#N " before the text of tap, longpress, type or clear picks the N-th match (fields: the N-th field), counted
// in the topmost layer (menu, dialog, sheet) first; while a sheet, dialog or menu is open, only in it and what lies
// over it. Nodes off screen are scrolled into view first, and nothing drawn see-through (alpha 0) is read or tapped.
// Typing into a field without focus puts the cursor after its text first, as a tap on it does.
// Intents the app sends out (VIEW, SEND, pickers) are printed as "intent: ..." and appended to <start.dir>/intents.txt.
// Between commands the app runs on with the wall clock. With -Dstart.phone=N (N > 1) the session is another phone on the relay of the running phone 1 session.
// -Dstart.keep=true and -Dstart.older=<list name>: see KeptPhone.
// Each phone has its own model name ("Phone N"), which the app reads as the device's name.
// A finished activity is destroyed, as on a phone once back leaves the app.
// Its name is not one that surefire runs; run it with `mvn -q test-compile </dev/null && mvn -q exec:exec@start`.
package dev.tasks.stubs

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.TextRange
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = [CameraStandIn::class])
class StartSession {
    private val base = File(System.getProperty("start.dir", "target/start")).absoluteFile
    private val phone = System.getProperty("start.phone", "1").ifEmpty { "1" }.toInt()
    // Phone 1 keeps target/start; another phone its own folder beside it, on phone 1's relay.
    private val dir = if (phone == 1) base else File(base, "phone-$phone")
    private val keep = System.getProperty("start.keep", "").toBoolean()
    private val standIns = StandIns(File(base, "relay"), shared = phone != 1, keep = keep) { println("relay: $it") }
    // -Dstart.keep: the data and keys this phone's last kept run left, put back before launch and kept at quit;
    // -Dstart.older=<list name>: an install from before accounts.
    private val kept = KeptPhone(dir, keep, System.getProperty("start.older", ""))
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(kept).around(compose)

    private val shots = File(dir, "shots")
    private var shotCount = 0
    private var scenario: ActivityScenario<ComponentActivity>? = null
    private var activity: ComponentActivity? = null
    private var startedWith: Intent? = null
    private var toasts = 0
    private var outboxRead = 0
    private var shown = emptySet<String>()
    private var shownBelow = 0

    @Test
    fun session() {
        shots.deleteRecursively()
        shots.mkdirs()
        File(dir, "intents.txt").delete()
        // The app names this device by its maker and model (data/DeviceName.kt): each phone of the start its own.
        ShadowBuild.setModel("Phone $phone")
        if (phone == 1) {
            println("relay stand-in on port ${standIns.relay.port}; email codes go to ${standIns.relay.outbox}")
        } else {
            outboxRead = standIns.relay.outbox.takeIf { it.exists() }?.readLines()?.size ?: 0
            println("phone $phone on the relay of port ${standIns.relay.port}; email codes go to ${standIns.relay.outbox}")
        }
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        report()
        // The input is read on its own thread: while no command comes, the app runs on, as a phone left lying does.
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "start-input") {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put(END)
        }
        while (true) {
            print("> ")
            System.out.flush()
            var next = input.poll()
            while (next == null) {
                step()
                next = input.poll()
            }
            val line = next.takeIf { it !== END }?.trimEnd() ?: break
            if (line.isBlank()) continue
            val command = line.trimStart().substringBefore(' ')
            val arg = line.trimStart().substringAfter(' ', "")
            CameraStandIn.takeAway()
            try {
                when (command) {
                    "tap" -> onNode(arg).also { it.performScrollToIfCan() }.performClick()
                    "longpress" -> onNode(arg).also { it.performScrollToIfCan() }.performTouchInput { longClick() }
                    "swipe" -> swipeAcross(arg)
                    "type" -> field(arg).let { (node, text) -> node.performScrollToIfCan(); node.atEndIfUnfocused(); node.performTextInput(text) }
                    "paste" -> field(arg).first.let { node ->
                        // An empty clipboard offers no Paste.
                        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)?.primaryClip
                            ?.takeIf { it.itemCount > 0 && !it.getItemAt(0).text.isNullOrEmpty() }
                            ?: throw IllegalArgumentException("the clipboard is empty")
                        node.performScrollToIfCan()
                        node.atEndIfUnfocused()
                        node.performSemanticsAction(SemanticsActions.PasteText)
                    }
                    "clear" -> field(arg).first.performTextClearance()
                    "enter" -> field("").first.performImeAction()
                    "back" -> if (inFront()) Espresso.pressBackUnconditionally() else println("the app is not in front")
                    "home" -> if (inFront()) moveTo(Lifecycle.State.CREATED) else println("the app is not in front")
                    // As the launcher does with a singleTask activity: the open one comes to the front, else it starts.
                    "launch" -> open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                    "open" -> open(Intent(Intent.ACTION_VIEW, Uri.parse(arg.trim())))
                    "wait" -> pass(Duration.ofMillis((arg.trim().toDouble() * 1000).toLong()))
                    "scan" -> {
                        // A picture (another phone's screenshot) shows the camera the QR code on it.
                        CameraStandIn.show(File(arg.trim()).takeIf { it.isFile }?.let(::qrCodeIn) ?: arg.trim())
                        if (!CameraStandIn.feed()) println("the camera is not open")
                    }
                    "pick" -> println(PickedFiles.answer(current(), File(arg.trim()))?.let { "picked $arg for $it" } ?: "no picker is open")
                    "shot" -> { shot(File(arg.trim())); println("wrote $arg"); continue }
                    "quit" -> break
                    else -> {
                        println("commands: tap, longpress, swipe left|right, type, clear, enter, paste, back, home, launch, open <link>, wait <seconds>, scan, pick, shot, quit")
                        continue
                    }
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

    /** The text of the QR code in the picture [file], as the camera held over it reads it. */
    private fun qrCodeIn(file: File): String {
        val picture = BitmapFactory.decodeFile(file.path) ?: throw IllegalArgumentException("$file is no picture")
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
        return try {
            QRCodeReader().decode(bits).text
        } catch (e: NotFoundException) {
            throw IllegalArgumentException("no QR code in $file")
        }
    }

    /** Starts MainActivity with [intent], as the launcher or another app does; its data stays as it was. */
    private fun launch(intent: Intent) {
        scenario = ActivityScenario.launch(
            intent.setClassName(RuntimeEnvironment.getApplication(), "dev.tasks.app.MainActivity")
        )
        scenario!!.onActivity { activity = it; startedWith = it.intent }
    }

    /**
     * Moves the activity to [state] (DESTROYED: closes it). Its scenario follows only an activity that holds the
     * intent it started with, so one that a link gave a new intent (onNewIntent) holds that one again meanwhile.
     */
    private fun moveTo(state: Lifecycle.State) {
        val a = current()
        val own = a.intent
        a.intent = startedWith
        try {
            if (state == Lifecycle.State.DESTROYED) scenario!!.close() else scenario!!.moveToState(state)
        } finally {
            a.intent = own
        }
    }

    /**
     * A link from another app: the running activity gets it as a new intent (singleTask), else it starts with it.
     * One that home put away comes to the front first.
     */
    private fun open(intent: Intent) {
        val running = activity?.takeUnless { it.isFinishing || it.isDestroyed }
        if (running == null) return launch(intent)
        if (!inFront()) moveTo(Lifecycle.State.RESUMED)
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(running, intent)
        }
    }

    private fun current(): ComponentActivity = activity ?: throw IllegalArgumentException("the app is not open")

    /** Whether the app's activity is the one in front (not closed by back, nor put away by home). */
    private fun inFront(): Boolean = activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true

    /** "left <text>" or "right <text>": a finger across most of the screen's width, at the height of what shows <text>. */
    private fun swipeAcross(arg: String) {
        val way = arg.trim().substringBefore(' ')
        require(way == "left" || way == "right") { "swipe left <text> or swipe right <text>" }
        val node = onNode(arg.trim().substringAfter(' ', "")).also { it.performScrollToIfCan() }
        val shown = node.fetchSemanticsNode()
        val width = rootOf(shown).size.width
        // The gesture's points are the node's own: the screen's edges lie left of it by its left bound.
        val near = width * 0.1f - shown.boundsInRoot.left
        val far = width * 0.9f - shown.boundsInRoot.left
        node.performTouchInput {
            val y = height / 2f
            if (way == "right") swipe(Offset(near, y), Offset(far, y)) else swipe(Offset(far, y), Offset(near, y))
        }
    }

    /** The node that [arg] ("[#N ]text") names: exact text, description, then a part of either, in that order. */
    private fun onNode(arg: String): androidx.compose.ui.test.SemanticsNodeInteraction {
        val (n, text) = numbered(arg)
        val node = listOf(
            hasText(text), hasContentDescription(text),
            hasText(text, substring = true, ignoreCase = true),
            hasContentDescription(text, substring = true, ignoreCase = true),
        ).flatMap { find(it) }.distinctBy { it.id }.getOrNull(n - 1)
            ?: throw IllegalArgumentException("nothing on screen shows \"$text\"" + if (n > 1) " $n times" else "")
        return compose.onNode(SemanticsMatcher("id ${node.id}") { it.id == node.id })
    }

    /** The field that [arg] names ("#N text": the N-th field; else the focused one, else the first) and the text. */
    private fun field(arg: String): Pair<androidx.compose.ui.test.SemanticsNodeInteraction, String> {
        val numbered = Regex("#(\\d+) ?(.*)").matchEntire(arg)
        val node = if (numbered != null) {
            find(hasSetTextAction()).getOrNull(numbered.groupValues[1].toInt() - 1)
        } else {
            find(isFocused() and hasSetTextAction()).firstOrNull() ?: find(hasSetTextAction()).firstOrNull()
        } ?: throw IllegalArgumentException("no such text field on screen")
        return compose.onNode(SemanticsMatcher("id ${node.id}") { it.id == node.id }) to
            (numbered?.groupValues?.get(2) ?: arg)
    }

    private fun numbered(arg: String): Pair<Int, String> {
        val m = Regex("#(\\d+) (.*)").matchEntire(arg.trim())
        return if (m == null) 1 to arg.trim() else m.groupValues[1].toInt() to m.groupValues[2]
    }

    /** A tap on a field without focus puts the cursor after its text, so what is typed next goes at its end. */
    private fun androidx.compose.ui.test.SemanticsNodeInteraction.atEndIfUnfocused() {
        val config = fetchSemanticsNode().config
        if (config.getOrNull(SemanticsProperties.Focused) == true) return
        val length = config.getOrNull(SemanticsProperties.EditableText)?.length ?: return
        performSemanticsAction(SemanticsActions.RequestFocus)
        performTextInputSelection(TextRange(length))
    }

    /** Brings a node inside a scrolling container into view, as a user scrolls to it. */
    private fun androidx.compose.ui.test.SemanticsNodeInteraction.performScrollToIfCan() {
        var parent = fetchSemanticsNode().parent
        while (parent != null) {
            if (SemanticsActions.ScrollBy in parent.config) {
                performScrollTo()
                return
            }
            parent = parent.parent
        }
    }

    /**
     * The nodes [matcher] matches, the topmost layer (menu, dialog, sheet) first, each layer in reading order;
     * those on screen before those a scroll would bring into view. While a sheet, dialog or menu is open, a finger
     * reaches only it and what lies over it; with the app not in front, nothing.
     */
    private fun find(matcher: SemanticsMatcher): List<SemanticsNode> {
        if (!inFront()) return emptyList()
        val reachable = reachable()
        return layers(compose.onAllNodes(matcher).fetchSemanticsNodes().filter {
            live(it) && drawn(it) && (onScreen(it) || scrollable(it)) && (reachable == null || layerOf(it) in reachable)
        })
            .reversed()
            .flatMap { layer -> inReadingOrder(layer.filter(::onScreen)) + inReadingOrder(layer.filter { !onScreen(it) }) }
    }

    /** The layers from the topmost modal one (a sheet, a dialog, a menu) up; null when none is open. */
    private fun reachable(): Set<Pair<Int, Int>>? {
        val open = layers(compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes().filter { live(it) && onScreen(it) })
            .map { it.first() }
        val modal = open.indexOfLast(::modal)
        return if (modal < 0) null else open.drop(modal).map(::layerOf).toSet()
    }

    /**
     * Whether [node] lies in a layer that takes every touch: a pane (a sheet over its dim), unless it only announces
     * itself (a snackbar's live region), or a window over the activity's that a dialog or menu opens.
     */
    private fun modal(node: SemanticsNode): Boolean {
        var pane: SemanticsNode? = node
        while (pane != null && SemanticsProperties.PaneTitle !in pane.config) pane = pane.parent
        if (pane != null && SemanticsProperties.LiveRegion !in pane.config) return true
        val window = (node.root as? ViewRootForTest)?.view?.rootView ?: return false
        val lp = window.layoutParams as? WindowManager.LayoutParams ?: return false
        return window !== activity?.window?.decorView && lp.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
    }

    /**
     * Whether [node] is drawn: no layout around it is see-through (alpha 0), as the copies of a label that only
     * reserve its width are.
     */
    private fun drawn(node: SemanticsNode): Boolean {
        var layout: LayoutInfo? = node.layoutInfo
        while (layout != null) {
            val hidden = layout.getModifierInfo().any { info ->
                (info.modifier as? InspectableValue)?.inspectableElements?.any { it.name == "alpha" && it.value == 0f } == true
            }
            if (hidden) return false
            layout = layout.parentInfo
        }
        return true
    }

    private fun layerOf(node: SemanticsNode): Pair<Int, Int> = rootOf(node).id to paneOf(node)

    private val rootIndex = HashMap<Int, Int>()

    /**
     * [nodes] by the layer they are drawn in, the bottom one first: window by window (the activity's first), and in
     * a window what lies in no pane (a sheet's or dialog's pane title) before each pane, in the order they are drawn.
     */
    private fun layers(nodes: List<SemanticsNode>): List<List<SemanticsNode>> {
        val byLayer = LinkedHashMap<Pair<Int, Int>, MutableList<SemanticsNode>>()
        nodes.forEach { byLayer.getOrPut(layerOf(it)) { ArrayList() } += it }
        byLayer.keys.forEach { rootIndex.getOrPut(it.first) { rootIndex.size } }
        return byLayer.entries
            .sortedWith(compareBy({ rootIndex[it.key.first] }, { if (it.key.second == NO_PANE) 0 else 1 }))
            .map { it.value }
    }

    /** Whether [node] is in a window of an activity still open (the views of one that back closed may linger). */
    private fun live(node: SemanticsNode): Boolean {
        var context = (node.root as? ViewRootForTest)?.view?.context
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        val owner = context as? Activity ?: return true
        return owner === activity || !(owner.isFinishing || owner.isDestroyed)
    }

    private fun paneOf(node: SemanticsNode): Int {
        var n: SemanticsNode? = node
        while (n != null) {
            if (SemanticsProperties.PaneTitle in n.config) return n.id
            n = n.parent
        }
        return NO_PANE
    }

    private fun scrollable(node: SemanticsNode): Boolean {
        var parent = node.parent
        while (parent != null) {
            if (SemanticsActions.ScrollBy in parent.config) return true
            parent = parent.parent
        }
        return false
    }

    /**
     * [nodes] of one layer in lines from top to bottom (a node that starts above the middle of a line's first
     * node is on that line) and each line from left to right.
     */
    private fun inReadingOrder(nodes: List<SemanticsNode>): List<SemanticsNode> {
        val lines = ArrayList<MutableList<SemanticsNode>>()
        for (node in nodes.sortedBy { it.boundsInRoot.top }) {
            val first = lines.lastOrNull()?.first()?.boundsInRoot
            if (first == null || node.boundsInRoot.top >= first.center.y) lines += ArrayList<SemanticsNode>()
            lines.last() += node
        }
        return lines.flatMap { line -> line.sortedBy { it.boundsInRoot.left } }
    }

    private fun rootOf(node: SemanticsNode): SemanticsNode {
        var root = node
        while (true) root = root.parent ?: return root
    }

    /** Waits until the screen stops changing (work on other threads included), then prints it and writes a PNG. */
    private fun report() {
        settle()
        val a = activity
        if (a == null || a.isFinishing || a.isDestroyed || !inFront()) {
            println(
                if (a == null || a.isFinishing || a.isDestroyed) "(the app's activity finished; \"launch\" opens it again)"
                else "(the app is in the background; \"launch\" brings it to the front)"
            )
            toastsAndCodes()
            outgoingIntents()
            return
        }
        shotCount++
        val file = File(shots, "%03d.png".format(shotCount))
        shot(file)
        println("screen ${file.path}:")
        val texts = screenTexts(onScreen = true)
        texts.forEach { println("  $it") }
        // A line that just appeared below the edge of a scrolling screen (a result under a button) shows too,
        // when the screen is still the one before (most of what lay below it is still there).
        val below = screenTexts(onScreen = false)
        if (shownBelow > 0 && below.count { it in shown } * 2 >= shownBelow) {
            below.filter { it !in shown }.forEach { println("  (below) $it") }
        }
        shown = (texts + below).toSet()
        shownBelow = below.size
        toastsAndCodes()
        outgoingIntents()
    }

    private fun settle() {
        var last: List<String>? = null
        var same = 0
        val until = System.currentTimeMillis() + SETTLE_MAX_MS
        while (same < SETTLE_ROUNDS && System.currentTimeMillis() < until) {
            step()
            val now = if (inFront()) screenTexts(onScreen = true) else emptyList()
            if (now == last) same++ else { same = 0; last = now }
        }
    }

    /** Lets [time] pass on the wall clock, the app's timers with it. */
    private fun pass(time: Duration) {
        val until = System.currentTimeMillis() + time.toMillis()
        while (System.currentTimeMillis() < until) step()
    }

    /** One step of wall-clock time: the app's threads run, then the main thread and the composition's clock catch up. */
    private fun step() {
        Thread.sleep(STEP.toMillis())
        // A finished activity is destroyed (its windows and coroutines go), as on a phone once back leaves the app.
        if (activity?.run { isFinishing && !isDestroyed } == true) moveTo(Lifecycle.State.DESTROYED)
        CameraStandIn.feed()
        shadowOf(Looper.getMainLooper()).idleFor(STEP)
        // The composition's delays and polls run on the test clock; it moves with the wall clock, as on a phone.
        if (activity?.isDestroyed == false) {
            compose.mainClock.advanceTimeBy(STEP.toMillis())
            compose.waitForIdle()
        }
    }

    /** The texts, descriptions and field contents on screen (or, with [onScreen] false, scrolled off it). */
    private fun screenTexts(onScreen: Boolean): List<String> =
        layers(
            compose.onAllNodes(SHOWS, useUnmergedTree = true).fetchSemanticsNodes()
                .filter { live(it) && drawn(it) && if (onScreen) onScreen(it) else !onScreen(it) && scrollable(it) }
        ).flatMap(::inReadingOrder).flatMap { node ->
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
        val main = current().window.decorView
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

    /** Prints the toasts shown since the last command and, on another phone, the codes the relay sent since. */
    private fun toastsAndCodes() {
        val all = ShadowToast.shownToastCount()
        if (all > toasts) {
            ShadowToast.getLatestToast()?.let { println("toast: ${ShadowToast.getTextOfLatestToast()}") }
            toasts = all
        }
        if (phone == 1) return
        val lines = standIns.relay.outbox.takeIf { it.exists() }?.readLines() ?: return
        lines.drop(outboxRead).forEach { println("relay: relay code $it") }
        outboxRead = lines.size
    }

    /** Prints the activities the app started since the last command and appends them to intents.txt. */
    private fun outgoingIntents() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            // The app opening itself again (launch, open) is not an outgoing intent.
            if (intent.component?.packageName == RuntimeEnvironment.getApplication().packageName) continue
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
        private val END = String(charArrayOf('\u0000'))
        private val SHOWS = SemanticsMatcher("shows a text") {
            SemanticsProperties.Text in it.config || SemanticsProperties.ContentDescription in it.config ||
                SemanticsProperties.EditableText in it.config
        }
        private const val NO_PANE = -1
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
