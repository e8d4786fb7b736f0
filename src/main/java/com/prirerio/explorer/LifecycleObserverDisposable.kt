/*
 * When disposed, removes the observer from the owner's lifecycle. As a DisposableEffectResult,
 * this runs when the effect leaves composition or its keys change.
 */
package com.prirerio.explorer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
