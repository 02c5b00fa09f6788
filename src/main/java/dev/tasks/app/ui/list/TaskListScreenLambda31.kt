package dev.tasks.app.ui.list

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import dev.tasks.app.data.DisplayStore
import dev.tasks.app.ui.TasksViewModel

/** Composable content that forwards the captured screen state to [TaskListScreenPart]. */
class TaskListScreenLambda31(
    private val store: DisplayStore,
    private val model: TasksViewModel,
    private val state: MutableState<Boolean>,
    private val function: Function1<Any?, Any?>,
    private val listState: State<Any?>,
    private val editState: MutableState<Any?>,
) : Function3<Modifier?, Composer?, Int?, Any?> {
    /**
     * Every call renders TaskListScreenPart with the captured store, model and states, passing
     * modifier, composer and changed through unchanged.
     */
    override fun invoke(
        modifier: Modifier?,
        composer: Composer?,
        changed: Int?,
    ): Any? = TaskListScreenPart(store, model, state, function, listState, editState, modifier, composer, changed)
}
