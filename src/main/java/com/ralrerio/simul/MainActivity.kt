/*
 * Hosts the Compose screen built on a SimulViewModel. On first creation it hands the "demo" and
 * "layout" intent extras to the view model, then renders SimulAppRoot from the collected ui state.
 * While that state reports running, the window keeps the screen on, and stopping the activity
 * calls stopAll(true).
 */
package com.ralrerio.simul

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ralrerio.simul.ui.SimulAppRoot
import com.ralrerio.simul.ui.SimulViewModel

class MainActivity : ComponentActivity() {
    private val vm: SimulViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Only a fresh launch has no saved state, so recreation such as rotation does not pass the
        // extras again; the viewModels instance outlives recreation.
        if (savedInstanceState == null) {
            val demo = intent?.getStringExtra("demo")
            val layout = intent?.getStringExtra("layout")
            vm.applyDemoIfNeeded(demo, layout)
        }
        setContent {
            val state by vm.ui.collectAsState()
            val lifecycleOwner = LocalLifecycleOwner.current
            // Keyed on running, so the flag is changed only when that value changes.
            LaunchedEffect(state.running) {
                if (state.running) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
            DisposableEffect(lifecycleOwner) {
                val obs = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_STOP) {
                        vm.stopAll(true)
                    }
                }
                lifecycleOwner.lifecycle.addObserver(obs)
                // Removing the observer when the effect is disposed keeps old observers from
                // piling up if the owner changes.
                onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
            }
            SimulAppRoot(state, vm)
        }
    }
}
