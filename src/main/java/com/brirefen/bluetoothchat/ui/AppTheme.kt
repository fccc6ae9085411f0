/*
 * Builds the app's Material 3 theme: BrireFenTheme hands the private BlueScheme, default
 * typography and three rounded shapes to MaterialTheme, which provides them to the wrapped
 * content.
 */
package com.brirefen.bluetoothchat.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BrireFenTheme(content: @Composable () -> Unit) {
    // Corner radii step up by 4 dp per size: small 14, medium 18, large 22, while extraSmall and
    // extraLarge keep the Shapes defaults.
    MaterialTheme(
        colorScheme = BlueScheme,
        typography = Typography(),
        shapes = Shapes(
            small = RoundedCornerShape(14.dp),
            medium = RoundedCornerShape(18.dp),
            large = RoundedCornerShape(22.dp),
        ),
        content = content,
    )
}

/**
 * BrireFenTheme always applies this light scheme; roles not listed keep lightColorScheme defaults.
 */
private val BlueScheme = lightColorScheme(
    primary = Color(0xFF2F6BFF),
    onPrimary = Color.White,
    secondary = Color(0xFF4C7CFF),
    tertiary = Color(0xFF2BA7FF),
    background = Color(0xFFF5F7FB),
    onBackground = Color(0xFF1C2230),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1C2230),
)
