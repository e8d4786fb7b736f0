/*
 * The launcher activity: creates the view model and sets the root screen inside PrirerioTheme. Each
 * resume reaches vm.onAppResumed; back presses go to vm.goBack while it has somewhere to go.
 */
package com.prirerio.explorer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MainActivity : ComponentActivity() {
    private val vm: ExplorerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!vm.goBack()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
        setContent {
            DisposableEffect(this) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) vm.onAppResumed()
                }
                lifecycle.addObserver(observer)
                LifecycleObserverDisposable(this@MainActivity, observer)
            }
            PrirerioTheme(vm.darkTheme) { PrirerioRoot(vm) }
        }
    }
}
