/*
 * Tests two ResultKt UI helpers on a bare ComponentActivity. SegmentedButton is clicked and then
 * drawn to a bitmap to check its icon colour, and the contentDescription modifier is checked
 * through the semantics tree.
 */
package dev.melderel.vendetta.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class ComponentsTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun segmentedButtonShowsIconAndLabelAndClicks() {
        // The square is filled black, yet the final check counts primary pixels, so the test
        // passes only if the button tints the icon.
        val square = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .path(fill = SolidColor(androidx.compose.ui.graphics.Color.Black)) { moveTo(0f, 0f); lineTo(24f, 0f); lineTo(24f, 24f); lineTo(0f, 24f); close() }
            .build()
        var clicks = 0
        var primary = androidx.compose.ui.graphics.Color.Unspecified
        compose.setContent {
            // The colour scheme can only be read inside composition, so it is captured here for
            // the pixel check.
            primary = MaterialTheme.colorScheme.primary
            Row { with(ResultKt) { SegmentedButton(square, "Install") { clicks++ } } }
        }
        compose.onNodeWithText("Install").performClick()
        assertEquals(1, clicks)
        // NATIVE graphics mode makes drawing the decor view produce real pixels; the array below
        // is row-major with a stride of view.width.
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }
        // the label is drawn in primary too, but only the icon fills a 24dp square with it
        val side = (24 * compose.density.density).toInt() - 2
        // At density 1, side is 22, so at least 484 pixels must equal primary exactly; blended
        // edge pixels never match and are not counted.
        assertTrue(pixels.count { it == primary.toArgb() } >= side * side)
    }

    @Test
    fun contentDescriptionFormatsTheStringResource() {
        compose.setContent {
            Box(with(ResultKt) {
                // The resource comes from Material 3 and takes one format argument, filled with
                // today to give the expected description.
                Modifier.size(8.dp).contentDescription(androidx.compose.material3.R.string.m3c_date_input_headline_description, "today")
            })
        }
        compose.onNodeWithContentDescription("Entered date: today").assertExists()
    }
}
