package dev.tasks.app.data

/** The display prefs: the theme and the text size. */
data class Display(
    val theme: ThemeChoice = ThemeChoice.SYSTEM,
    val textSize: TextSize = TextSize.DEFAULT,
) {
    companion object {
        /** Reads the stored values; an absent or unknown one gives the default. */
        fun fromStored(theme: String?, textSize: String?): Display = Display(
            ThemeChoice.entries.firstOrNull { it.stored == theme } ?: ThemeChoice.SYSTEM,
            TextSize.entries.firstOrNull { it.stored == textSize } ?: TextSize.DEFAULT,
        )
    }
}
