/*
 * Checks that VendettaManagerTheme takes its colour scheme from the theme and monet preferences.
 * schemes composes the theme once and returns a function that writes both preferences, forces a
 * fresh composition and hands back the scheme read during it.
 */
package dev.melderel.vendetta.manager

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import dev.melderel.vendetta.manager.domain.manager.PreferenceManager
import dev.melderel.vendetta.manager.domain.manager.Theme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config

class ThemeTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** Composes the app theme once, and again for each [schemeFor] with the preferences it sets. */
    private fun schemes(): (Theme, Boolean) -> ColorScheme {
        // The PreferenceManager single that ManagerApplication registered in Koin.
        val prefs = GlobalContext.get().get<PreferenceManager>()
        // The preferences are plain SharedPreferences reads, not Compose state, so writing them
        // triggers no recomposition; bumping round changes the key and rebuilds the theme.
        var round by mutableIntStateOf(0)
        lateinit var scheme: ColorScheme
        // setContent may run only once per test, so each test calls schemes only once.
        compose.setContent { key(round) { ResultKt.VendettaManagerTheme { scheme = MaterialTheme.colorScheme } } }
        return { theme, monet ->
            prefs.theme = theme
            prefs.monet = monet
            // This runs after both writes so that the new composition reads them.
            round++
            compose.waitForIdle()
            scheme
        }
    }

    @Test
    fun preferenceChoosesTheScheme() {
        val schemeFor = schemes()
        assertEquals(darkColorScheme().background, schemeFor(Theme.DARK, false).background)
        assertEquals(lightColorScheme().background, schemeFor(Theme.LIGHT, false).background)
        // The device is not in night mode here, so SYSTEM gives the light scheme.
        assertEquals(lightColorScheme().background, schemeFor(Theme.SYSTEM, false).background)
        val dynamic = dynamicLightColorScheme(ApplicationProvider.getApplicationContext()).primary
        // This shows the dynamic primary differs from the static one, so the next check cannot
        // pass without monet.
        assertNotEquals(lightColorScheme().primary, dynamic)
        assertEquals(dynamic, schemeFor(Theme.LIGHT, true).primary)
    }

    @Test
    @Config(qualifiers = "night")
    fun systemThemeFollowsNightMode() {
        assertEquals(darkColorScheme().background, schemes()(Theme.SYSTEM, false).background)
    }
}
