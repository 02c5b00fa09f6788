/*
 * Lists four date windows; declaration order fixes each ordinal, with TODAY at 0.
 */
package uniffi.tasks_core

enum class DateRange {
    TODAY,
    WEEK,
    MONTH,
    UPCOMING;
    companion object
}
