package dev.tasks.app.sync

/** Default string-set supplier: always empty. */
internal val EmptyStringSet: suspend () -> Set<String> = { emptySet() }
