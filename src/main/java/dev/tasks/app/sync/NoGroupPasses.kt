package dev.tasks.app.sync

/** [GroupPasses] that never has a pass to hand out. */
internal object NoGroupPasses : GroupPasses {
    /**
     * Null means no pass, so callers must cope with null.
     */
    override suspend fun take(): String? = null
}
