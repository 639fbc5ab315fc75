package com.cyvilia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.cyvilia.app.ui.navigation.CyviLiaNavHost
import com.cyvilia.app.ui.theme.CyviLiaTheme

/** Entrada de la app: el NavHost dentro del tema. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CyviLiaTheme { CyviLiaNavHost() } }
    }
}
