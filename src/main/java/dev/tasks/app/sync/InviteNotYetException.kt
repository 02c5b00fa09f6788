package dev.tasks.app.sync

/** Raised while the host's approval has not reached the relay yet. */
class InviteNotYetException : Exception("the approval is waiting on the relay")
