/*
 * Tests the two storage dialogs on a bare ComponentActivity. The all-files dialog sends the user
 * to settings and closes if the permission is held on return. The external storage dialog asks for
 * write permission, and stays hidden once that permission is granted.
 */
package dev.melderel.vendetta.manager

import android.Manifest
import android.app.Activity
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StorageTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun settingsGrantAllFilesAccessAndCloseTheDialog() {
        compose.setContent { ResultKt.StoragePermissionsDialog() }
        compose.onNodeWithText("Open settings").performClick()
        // The settings screen is started for a result, which Robolectric records rather than
        // opening.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, started.intent.action)

        // The grant must come before the result: the dialog closes even on RESULT_CANCELED, so it
        // checks the permission itself on return.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("Storage access").assertDoesNotExist()
    }

    @Test
    fun externalStorageDialogAsksForWritePermission() {
        compose.setContent { ResultKt.ExternalStorageDialog() }
        compose.onNodeWithText("Storage access").assertExists()
        compose.onNodeWithText("Grant").performClick()
        assertArrayEquals(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun externalStorageDialogHidesOnceGranted() {
        // The permission is granted before the dialog composes, so the dialog never appears.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        compose.setContent { ResultKt.ExternalStorageDialog() }
        compose.onNodeWithText("Storage access").assertDoesNotExist()
    }
}
