package dev.tasks.app.data

/** Text-size choice with its stored value and scale factor. */
enum class TextSize(val stored: String, val scale: Float) {
    /**
     * LARGE scales text by 1.15, i.e. 15% above DEFAULT.
     */
    DEFAULT("default", 1.0f),
    LARGE("large", 1.15f),
    LARGER("larger", 1.3f),
}
