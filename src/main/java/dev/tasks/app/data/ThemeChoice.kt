package dev.tasks.app.data

/** User appearance choice. */
enum class ThemeChoice(val stored: String) {
    /**
     * The stored string is separate from the constant name, so renaming a constant leaves stored
     * values unchanged.
     */
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark"),
}
