package dev.tasks.app.sync

/** Thrown when an invite has expired. */
class InviteExpiredException : Exception("the invite expired")
