/*
 * Closed set of five recurrence choices, from no repeat through yearly.
 */
package uniffi.tasks_core

enum class Repeat {
    
    NONE,
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY;
    public companion object
}
