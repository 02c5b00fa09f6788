package dev.tasks.app.ui.sheet

import dev.tasks.app.ui.list.pickedDayText
import java.time.LocalDate

/** The chip label of an ISO due date ("Mar 5", with the year when not this year's); the text as given when it doesn't parse. */
fun pillDate(iso: String, today: LocalDate = LocalDate.now()): String =
    runCatching { pickedDayText(LocalDate.parse(iso), today) }.getOrDefault(iso)
