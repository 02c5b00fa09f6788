package dev.tasks.app.ui.qr

/** What the scanner was opened for. */
internal enum class ScanTarget { JOIN_LIST, PAIR_DEVICE }
