package dev.tasks.app.ui.sheet

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The Material date picker works in epoch millis at UTC midnight. Convert at the
 * UTC boundary — not local — so a picked date round-trips to the same calendar day
 * whatever the device's timezone.
 */
fun pickerMillisToIso(ms: Long): String =
  Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).toLocalDate().toString()

/**
 * Inverse of pickerMillisToIso, also at UTC midnight; LocalDate.parse throws on text not in
 * yyyy-MM-dd form.
 */
fun isoToPickerMillis(iso: String): Long =
  LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
