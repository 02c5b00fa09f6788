@file:JvmName("TokensKt")

package dev.tasks.app.ui.theme

import androidx.compose.ui.graphics.Color

// Resolve a category ink hex ("#RRGGBB" or "RRGGBB") to a Compose Color.
// Falls back to Category.Misc for wrong length or non-hex input.
fun categoryInk(hex: String): Color {
    val clean = hex.removePrefix("#")
    if (clean.length != 6) return Tokens.Category.Misc
    val value = clean.toLongOrNull(16) ?: return Tokens.Category.Misc
    // Example: "#1F7A3F" parses to 0x1F7A3F, and ORing in 0xFF000000 makes it opaque.
    return Color(0xFF000000L or value)
}
