/*
 * Builds the library list once in onCreate and shows it inside the app theme: the storage dialog
 * sits above a scrolling column with one LibraryItem row per library, in the order build returns
 * them.
 */
package dev.melderel.vendetta.manager

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import kotlinx.coroutines.internal.Symbol

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // withContext has to run before build, because a bare Symbol().build() throws
        // IllegalStateException.
        val libraries = Symbol().also { ResultKt.withContext(it, this) }.build().libraries
        setContent {
            ResultKt.VendettaManagerTheme {
                ResultKt.StoragePermissionsDialog()
                Surface {
                    LazyColumn {
                        items(libraries) { ResultKt.LibraryItem(it) }
                    }
                }
            }
        }
    }
}
