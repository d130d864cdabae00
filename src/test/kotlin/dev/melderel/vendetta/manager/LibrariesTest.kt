/*
 * Tests the library rows built from Symbol's list on a bare ComponentActivity. It covers the row's
 * text, the click through to the website, the licence sheet opened by a long press, and how build
 * treats broken or absent data.
 */
package dev.melderel.vendetta.manager

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.internal.Symbol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class LibrariesTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Needs compose.activity, so it works only after the rule has launched the activity; first
     * throws NoSuchElementException when no library has that name.
     */
    private fun library(name: String) =
        Symbol().also { ResultKt.withContext(it, compose.activity) }.build().libraries.first { it.name == name }

    @Test
    fun rowShowsTheLibraryAndOpensItsWebsite() {
        val library = library("Koin")
        compose.setContent { ResultKt.LibraryItem(library) }
        compose.onNodeWithText("A pragmatic lightweight dependency injection framework for Kotlin.").assertExists()
        compose.onNodeWithText("Apache License 2.0").assertExists()
        compose.onNodeWithText("Koin").performClick()
        // Robolectric records the started intent instead of opening a browser, and
        // nextStartedActivity is null if the click started nothing.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://insert-koin.io", started.dataString)
    }

    @Test
    fun longPressOpensTheLicenceSheetOnlyWhenTheLicenceHasText() {
        val withText = library("Koin")
        val withoutText = library("Bouncy Castle Provider")
        compose.setContent {
            Column {
                ResultKt.LibraryItem(withText)
                ResultKt.LibraryItem(withoutText)
            }
        }
        compose.onNodeWithText("Bouncy Castle Provider").performTouchInput { longClick() }
        // A long press on a library whose licence has no text opens nothing, so its name is still
        // shown only once.
        assertEquals(1, compose.onAllNodesWithText("Bouncy Castle Provider").fetchSemanticsNodes().size)
        compose.onNodeWithText("Koin").performTouchInput { longClick() }
        compose.onNodeWithText("Licensed under the Apache License", substring = true).assertExists()
        // Koin's sheet shows the licence text and repeats the name, giving two nodes.
        assertEquals(2, compose.onAllNodesWithText("Koin").fetchSemanticsNodes().size)
    }

    @Test
    fun malformedOrMissingJson() {
        // A truncated JSON document yields an empty list and a log under the AboutLibraries tag
        // instead of an exception.
        assertTrue(Symbol(5, "{\"libraries\": [", false).build().libraries.isEmpty())
        assertFalse(ShadowLog.getLogsForTag("AboutLibraries").isEmpty())
        // A bare Symbol() cannot build and throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { Symbol().build() }
    }
}
