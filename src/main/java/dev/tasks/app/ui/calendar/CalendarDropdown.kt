/*
 * Renders a month-grid date picker dropdown in Jetpack Compose. It keeps no date state of its own:
 * the shown month and picked day come in as parameters, and month changes, picks and close
 * requests go out through callbacks. CalendarDropdown works out how many week rows the month needs
 * and asks calendarScrolls whether that grid fits the screen. It then lays out a header with
 * ArrowButtons, a weekday caption and rows of DayCells. Each DayCell builds its spoken label with
 * dayLabel from the DayMarks for its date and draws category dots through Dots. Both drag handlers
 * measure against the shared SwipeDp threshold.
 */
package dev.tasks.app.ui.calendar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.categoryInk
import dev.tasks.app.ui.theme.focusRing
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.max

/** Builds the full `contentDescription` for a calendar day cell. */
internal fun dayLabel(
    date: LocalDate,
    total: Int,
    overdue: Boolean,
    locale: Locale = Locale.getDefault(),
    isToday: Boolean = false,
): String =
    // "August 13, today, 4 tasks, overdue". TalkBack announces it verbatim.
    date.format(DateTimeFormatter.ofPattern("MMMM d", locale)) +
        (if (isToday) ", today" else "") +
        (if (total > 0) ", $total ${if (total == 1) "task" else "tasks"}" else "") +
        (if (overdue) ", overdue" else "")

/** True when the grid of [weeks] rows plus its header chrome, scaled by [fontScale], is taller than [availableDp]. */
internal fun calendarScrolls(weeks: Int, availableDp: Float, fontScale: Float = 1f): Boolean =
    (weeks * 48f + 84f) * max(1f, fontScale) > availableDp

/** Drag distance that counts as a swipe. */
private const val SwipeDp = 48

/**
 * Blank filler cells use this as a fixed height and day cells use it as a minimum, and it matches
 * the 48f per row that calendarScrolls assumes.
 */
private val DayHeight = 48.dp

/**
 * The compact month grid: every cell is `heightIn(min = 48.dp)`, so a row's actual height is that of its tallest
 * cell. Header arrows carry `Role.Button`, every day carries its own `contentDescription`, a horizontal swipe steps
 * months and an upward swipe closes the dropdown.
 */
@Composable
fun CalendarDropdown(
    month: YearMonth,
    days: Map<LocalDate, DayMarks>,
    today: LocalDate,
    picked: LocalDate?,
    weekStart: DayOfWeek,
    onMonth: (YearMonth) -> Unit,
    onPick: (LocalDate) -> Unit,
    onClose: () -> Unit,
) {
    val colors = TasksTheme.colors
    // The same default locale formats the month title and weekday captions, and dayLabel falls
    // back to it as well.
    val locale = Locale.getDefault()
    // Rows don't shrink below 48 dp; when the month doesn't fit the available height, the grid scrolls instead.
    val screen = LocalConfiguration.current
    // The leading-blank count plus the month length, rounded up to whole weeks. A 31-day month
    // starting on a Sunday with a Monday week start gives offset 6 and (6 + 31 + 6) / 7 = 6 rows.
    // This matches the rows computed for the grid below, so the scroll decision sees the real row
    // count.
    val weeks =
        ((month.atDay(1).dayOfWeek.value - weekStart.value + 7) % 7 + month.lengthOfMonth() + 6) / 7
    val fixedChrome = 82 + 28
    // A screen 640 dp tall leaves 640 - 110 = 530 dp.
    val available = (screen.screenHeightDp - fixedChrome).toFloat()
    // Six weeks need (6 * 48 + 84) = 372 dp. At fontScale 1.3 that is 483.6 and fits in 530, but
    // at 1.5 it is 558 and the grid scrolls. Font scales below 1 are treated as 1.
    val scrollable = calendarScrolls(weeks, available, screen.fontScale)
    // When scrolling, the column is capped at the available height, and the header and caption
    // scroll away with the grid.
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .testTag("calendar")
            .pointerInput(Unit) {
                // An upward swipe past the threshold closes the dropdown.
                var y = 0f
                // Drag deltas add up in y, and upward movement is negative. With the Unit key the
                // detector is set up once and is not restarted on recomposition. A cancelled drag
                // resets the total without closing.
                detectVerticalDragGestures(onDragStart = { y = 0f }, onDragEnd = { if (y < -SwipeDp.dp.toPx()) onClose() }, onDragCancel = { y = 0f }) { _, d -> y += d }
            }
            .then(if (scrollable) Modifier.heightIn(max = available.dp).verticalScroll(rememberScrollState()) else Modifier),
    ) {
        // ── Month header ── The whole row scrolls with the grid.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the callback fires here; the title changes once the caller recomposes with the
            // new month.
            ArrowButton(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous month", "calendar-prev") { onMonth(month.minusMonths(1)) }
            Text(
                month.format(DateTimeFormatter.ofPattern("MMMM yyyy", locale)),
                modifier = Modifier.weight(1f).testTag("calendar-month"),
                style = TasksType.headerLabel,
                color = colors.ink,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            ArrowButton(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next month", "calendar-next") { onMonth(month.plusMonths(1)) }
        }
        // ── Weekday caption ──
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            // DayOfWeek.plus wraps around the week, so a Sunday start yields Sunday through
            // Saturday in the narrow display form.
            for (i in 0..6) Text(
                weekStart.plus(i.toLong()).getDisplayName(TextStyle.NARROW, locale),
                modifier = Modifier.weight(1f),
                style = TasksType.date,
                color = colors.muted,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
        // ── Horizontal swipe to step months ── Same one-threshold shape.
        Column(
            Modifier
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .pointerInput(month) {
                    // Keying pointerInput on month restarts this detector for each new month, so
                    // the month captured by onDragEnd is the one on screen.
                    var x = 0f
                    // A leftward drag past the threshold goes to the next month and a rightward
                    // one to the previous. A drag of exactly the threshold, or shorter, changes
                    // nothing.
                    detectHorizontalDragGestures(onDragStart = { x = 0f }, onDragEnd = {
                        val threshold = SwipeDp.dp.toPx()
                        if (x < -threshold) onMonth(month.plusMonths(1)) else if (x > threshold) onMonth(month.minusMonths(1))
                    }, onDragCancel = { x = 0f }) { _, d -> x += d }
                },
        ) {
            val firstOffset = (month.atDay(1).dayOfWeek.value - weekStart.value + 7) % 7
            val cells = firstOffset + month.lengthOfMonth()
            val rows = (cells + 6) / 7
            for (row in 0 until rows) {
                Row(Modifier.fillMaxWidth()) {
                    for (col in 0..6) {
                        // With firstOffset 2, row 0 col 0 gives -1, which is blank, and col 2
                        // gives day 1. Trailing cells past the month length are also blank.
                        val dayNumber = row * 7 + col - firstOffset + 1
                        if (dayNumber !in 1..month.lengthOfMonth()) {
                            // The filler takes the same weight as a day cell, so columns stay
                            // aligned in partial rows.
                            Box(Modifier.weight(1f).height(DayHeight))
                        } else {
                            val date = month.atDay(dayNumber)
                            // days has no entry for unmarked dates, so marks is null. A null
                            // picked never equals a date, so nothing is outlined.
                            DayCell(date, days[date], date == today, date == picked, Modifier.weight(1f)) { onPick(date) }
                        }
                    }
                }
            }
        }
    }
}

/** A 44 dp header arrow button. */
@Composable
private fun ArrowButton(
    icon: ImageVector,
    label: String,
    testTag: String,
    onClick: () -> Unit,
) {
    // A 44 dp square tap target. The Icon's contentDescription gives the button its spoken label.
    Box(
        Modifier
            .size(44.dp)
            .testTag(testTag)
            .focusRing()
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, tint = TasksTheme.colors.muted)
    }
}

/**
 * One tappable day: its number, a today pill or danger color, an outline when picked, and optional
 * dots. Its whole spoken text comes from dayLabel.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    marks: DayMarks?,
    isToday: Boolean,
    isPicked: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = TasksTheme.colors
    // A missing DayMarks counts as not overdue and, below, as zero tasks.
    val overdue = marks?.overdue == true
    val stamp = dayLabel(date, marks?.total ?: 0, overdue, isToday = isToday)
    // The caller's weight modifier comes first. The border and semantics wrap the click area, and
    // the 3 dp padding sits inside it, so the padding is tappable too.
    Box(
        modifier
            .heightIn(min = DayHeight)
            .testTag("calendar-day-$date")
            .focusRing()
            .then(if (isPicked) Modifier.border(BorderStroke(2.dp, colors.accent), RoundedCornerShape(8.dp)) else Modifier)
            // The cell, not its contents, has the day semantics; marker dots are noise to TalkBack.
            .semantics(mergeDescendants = true) {
                contentDescription = stamp
                // Marks the cell as selected for accessibility services, alongside the visual
                // border.
                selected = isPicked
            }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 3.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The empty block strips the number and dots from the semantics tree, so only the parent's
        // description is read.
        Column(
            Modifier.clearAndSetSemantics { },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Today: a filled accent pill around the number.
            Box(
                Modifier
                    .heightIn(min = 22.dp)
                    .then(
                        if (isToday) Modifier.background(colors.accent, RoundedCornerShape(11.dp)).padding(horizontal = 7.dp) else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    date.dayOfMonth.toString(),
                    style = TasksType.date,
                    color = when {
                        // Today wins over overdue: an overdue today shows white on the accent
                        // pill, not the danger color.
                        isToday -> Color.White
                        overdue -> colors.danger
                        else -> colors.ink
                    },
                    maxLines = 1,
                )
            }
            // A day with no dot colors composes nothing below the number, whatever its other
            // marks.
            if (marks != null && marks.dots.isNotEmpty()) Dots(marks)
        }
    }
}

/**
 * 5 dp category-ink dots in rows of up to 3, then a muted "+" when there are more. An empty color renders as the
 * muted neutral dot.
 */
@Composable
private fun Dots(marks: DayMarks) {
    val colors = TasksTheme.colors
    val dots = marks.dots
    // Remembered per dots list. Seven colors chunk into rows of 3, 3 and 1.
    val rows = remember(dots) { dots.chunked(3) }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The index lets the "+" attach only to the final row. With seven colors it follows the
        // single dot on the third row.
        rows.forEachIndexed { n, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each dot is 5 dp with 2 dp gaps, so a full row is 19 dp wide.
                row.forEach { color ->
                    Box(
                        Modifier
                            .size(5.dp)
                            .background(if (color.isEmpty()) colors.muted else categoryInk(color), CircleShape),
                    )
                }
                // "+" only signals overflow; the count is in the cell's contentDescription.
                if (marks.more && n == rows.lastIndex) Text("+", style = TasksType.date.copy(fontSize = 10.sp, lineHeight = 8.sp), color = colors.muted)
            }
        }
    }
}
