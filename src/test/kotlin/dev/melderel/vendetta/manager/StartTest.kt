/*
 * Launches MainActivity itself and checks the first screen: the storage dialog, shown because
 * AppTest leaves the permission unset, and the library names in sorted order.
 */
package dev.melderel.vendetta.manager

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

class StartTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The screen is made tall so the LazyColumn, which composes only the rows that fit, puts every
     * library into the semantics tree.
     */
    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun showsStorageDialogAndLibrariesSortedByName() {
        compose.onNodeWithText("Storage access").assertExists()
        compose.onNodeWithText("Open settings").assertExists()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
        // README's start command shows the screen's text
        println(texts.joinToString("\n"))
        val names = listOf(
            "AboutLibraries", "Bouncy Castle Provider", "Compose Material 3", "Koin", "kotlinx.serialization", "Ktor"
        )
        // Filtering keeps screen order, so this also checks the order; kotlinx.serialization
        // sitting between Koin and Ktor shows that the sort ignores case.
        assertEquals(names, texts.filter { it in names })
    }
}
