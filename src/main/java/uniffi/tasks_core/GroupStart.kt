/*
 * Tells a finished group start apart from one started at a given epoch.
 */
package uniffi.tasks_core

public sealed class GroupStart {
    public object Done : GroupStart()

    public data class Started(val `epoch`: ULong) : GroupStart() {
        companion object
    }

    companion object
}
