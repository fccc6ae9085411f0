package com.brirefen.bluetoothchat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brirefen.bluetoothchat.ui.BrireFenTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // BrireFenTheme wraps the root so every screen reads its colors and shapes.
            BrireFenTheme {
                BrireFenRoot()
            }
        }
    }
}
