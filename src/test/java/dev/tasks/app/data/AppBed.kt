// Shared setup of the task-list and list tests: the app's process state as a cold start leaves it (storage
// keys, held lists and vault), a TasksViewModel over ListsHolder as MainActivity builds it, and a way to let
// the main looper run the view model's coroutines until they are done.
package dev.tasks.app.data

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import dev.tasks.app.ui.ListView
import dev.tasks.app.ui.TasksViewModel
import dev.tasks.stubs.AndroidKeyStoreProvider
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uniffi.tasks_core.Row

object AppBed {
    /** The day the tests start on. */
    val today: LocalDate = LocalDate.of(2026, 12, 16)

    /** The device's clock, which a test may move on. */
    var clock: LocalDate = today

    val context: Context get() = RuntimeEnvironment.getApplication()

    private val models = ViewModelStore()

    /** A new process over the install's files: nothing unlocked, opened or held. */
    fun restart() {
        models.clear()
        clock = today
        StorageKeys::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(StorageKeys, false)
        runBlocking {
            ListsHolder.forget()
            VaultHolder.forget()
        }
        ListsHolder.reset(null)
        AndroidKeyStoreProvider.install()
    }

    /** Opens the lists as the app's startup does, and builds the screens' view model over them. */
    fun start(view: ListView? = null): TasksViewModel {
        runBlocking { ListsHolder.get(context).getOrThrow() }
        return ViewModelProvider(models, TasksViewModel.Factory(ListsHolder.lists, { clock }, view, ListsHolder.others))[
            TasksViewModel::class.java,
        ].also { it.settle() }
    }

    /** A new list made through the holder, as the new-list sheet makes it. */
    fun newList(name: String): OpenList = runBlocking { ListsHolder.create(context, name).getOrThrow() }

    /** Runs the main looper until the model has no work left but its two collectors. */
    fun TasksViewModel.settle() {
        val job = viewModelScope.coroutineContext.job
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (job.children.count() <= 2) return
            check(System.currentTimeMillis() < deadline) { "the view model did not settle" }
            Thread.sleep(2)
        }
    }

    /** Runs [block] in the model's scope, as the screen calls its suspend functions, and waits for it. */
    fun <T> TasksViewModel.call(block: suspend TasksViewModel.() -> T): T {
        val result = viewModelScope.async(Dispatchers.Main) { block() }
        settle()
        return runBlocking { result.await() }
    }

    /** Runs a fire-and-forget action of the model and waits for its write and reload. */
    fun TasksViewModel.act(block: TasksViewModel.() -> Unit) {
        viewModelScope.launch(Dispatchers.Main) { block() }
        settle()
    }

    /** The rows the single-list view shows, in order. */
    fun TasksViewModel.rows(): List<Row> = state.value.list?.sections.orEmpty().flatMap { it.rows }

    fun TasksViewModel.row(title: String): Row = rows().single { it.title == title }
}
