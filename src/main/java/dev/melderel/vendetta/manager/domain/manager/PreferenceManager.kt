/*
 * Keeps the monet flag and the Theme choice in a private SharedPreferences file; each getter reads
 * the stored value on every access, with nothing cached here.
 */
package dev.melderel.vendetta.manager.domain.manager

import android.content.Context

enum class Theme {
    SYSTEM,
    DARK,
    LIGHT
}

/**
 * The app's settings, kept in SharedPreferences.
 */
class PreferenceManager(context: Context) {
    private val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    var monet: Boolean
        get() = prefs.getBoolean("monet", true)
        set(value) = prefs.edit().putBoolean("monet", value).apply()

    /**
     * The theme is stored by constant name, so renaming a constant breaks saved values: valueOf
     * throws IllegalArgumentException on an unknown name, and nothing stored means SYSTEM.
     */
    var theme: Theme
        get() = Theme.valueOf(prefs.getString("theme", null) ?: Theme.SYSTEM.name)
        set(value) = prefs.edit().putString("theme", value.name).apply()
}
