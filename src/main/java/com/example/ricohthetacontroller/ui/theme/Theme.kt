/*
 * Wraps the given composable content in Material 3 theming that uses the default light color
 * scheme and nothing else.
 */
package com.example.ricohthetacontroller.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun RicohThetaControllerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}
