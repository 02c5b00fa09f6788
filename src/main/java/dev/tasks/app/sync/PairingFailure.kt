package dev.tasks.app.sync

/** A pairing stopped; [tag] is also the message. */
class PairingFailure(val tag: String) : Exception(tag)
