package dev.tasks.app.ui.theme

import androidx.compose.ui.graphics.Color

// Design tokens as Compose colors.
object Tokens {
    /**
     * Values are 0xAARRGGBB; the leading FF makes every token fully opaque.
     */
    val accent: Color = Color(0xFF0088B0)
    val AccentHover: Color = Color(0xFF1186AC)
    val AccentPressed: Color = Color(0xFF006786)

    val danger: Color = Color(0xFFAA0B56)

    // Completion color.
    val complete = Color(0xFF1F7A3F)

    // The seven "+ new category" swatches offered when creating a category.
    val NewCategoryInks: List<Color> = listOf(
        Color(0xFF7A1FA2),
        Color(0xFF0F766E),
        Color(0xFFB03A00),
        Color(0xFF3F5FBF),
        Color(0xFF8A1C47),
        Color(0xFF4D5A1F),
        Color(0xFF1F6F8A),
    )

    // Category ink swatches. Use categoryInk(hex) to resolve a hex ink to a color.
    object Category {
        val Household: Color = Color(0xFF8B5E3C)
        val Shopping: Color = Color(0xFFD6006C)
        // Same value as Complete, so a Medical category and the completion color look identical.
        val Medical: Color = Color(0xFF1F7A3F)
        val Grocery: Color = Color(0xFF8A6A00)
        val Travel: Color = Color(0xFF4B46C9)
        val PeopleEvents: Color = Color(0xFFC25A00)
        // Also the categoryInk fallback for bad input; same value as Light.Muted.
        val Misc: Color = Color(0xFF605D5D)
    }

    // Light mode.
    object Light {
        val ground = Color(0xFFF3F2F2)
        val surface = Color(0xFFF8F4F4)
        val surface2 = Color(0xFFEAE9E9)
        val ink = Color(0xFF201E1D)
        val muted = Color(0xFF605D5D)
        val faint = Color(0xFF9B9797)
        val hairline = Color(0xFFE2DFDF)
        val border = Color(0xFFD7D3D3)
    }

    // Dark mode.
    object Dark {
        val ground = Color(0xFF171615)
        /**
         * Same value as Light.Ink.
         */
        val surface = Color(0xFF201E1D)
        val surface2 = Color(0xFF2B2827)
        val ink = Color(0xFFF1EEEC)
        val muted = Color(0xFFB6B1AE)
        val faint = Color(0xFF8B8683)
        val hairline = Color(0xFF332F2D)
        val border = Color(0xFF453F3C)
    }
}
