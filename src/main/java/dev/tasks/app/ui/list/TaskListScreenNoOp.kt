package dev.tasks.app.ui.list

/** No-op callback that ignores its argument. */
object TaskListScreenNoOp : Function1<Any?, Void?> {
    /**
     * Always returns null and ignores its argument, so any value may be passed.
     */
    override fun invoke(it: Any?): Void? = null
}
