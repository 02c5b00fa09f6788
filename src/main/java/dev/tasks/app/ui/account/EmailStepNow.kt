package dev.tasks.app.ui.account

/** What to render for the current email step. */
enum class EmailStepNow {
	CURRENT_EMAIL,
	CURRENT_CODE,
	EMAIL,
	CODE,
}
