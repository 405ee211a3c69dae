package com.solnefen.digitalhuman.ui

/**
 * Semantic colors for light and dark themes, stored as ARGB ints.
 */
data class AppPalette(
    val isDark: Boolean,
    // Window & chrome
    val bg: Int,
    /** Chat scroll viewport behind bubbles */
    val chatCanvasBg: Int,
    val surface: Int,
    val surfaceCard: Int,
    val border: Int,
    val textPrimary: Int,
    val textSecondary: Int,
    val accent: Int,
    val accentText: Int,
    val deepseekBlue: Int,
    // Bubbles
    val aiBubbleBg: Int,
    val aiBubbleBorder: Int,
    val userBubbleBg: Int,
    val userBubbleBorder: Int,
    val userBubbleText: Int,
    val claudeBannerBg: Int,
    val claudeBannerBorder: Int,
    val claudeBannerTitle: Int,
    // Feedback / status chips
    val emerald: Int,
    val emeraldSoft: Int,
    val emeraldBorder: Int,
    val emeraldText: Int,
    val danger: Int,
    val navActiveBg: Int,
    val navInactiveText: Int,
)
