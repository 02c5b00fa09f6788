package dev.tasks.app.ui.account

/** Where in the deletion flow the sheet is. */
internal enum class DeleteStep {
	LOADING,
	/** Confirming, with the password. */
	CONFIRM,
	/** Picking the next owner of each shared list. */
	PICK,
	/** Which address to send the email code to. */
	CODE_EMAIL,
	/** Typing the emailed code. */
	CODE,
	/** The deletion is running. */
	RUNNING,
	ELSEWHERE,
	FINISH,
	NOT_ME,
}
