/*
 * Holds Material 3's default type scale, unchanged, as the top-level value Typography.
 */
package dev.melderel.vendetta.manager.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
