/*
 * Wraps a fixed fraction as a provider function, whose value never changes after construction.
 */
package com.prirerio.explorer

private class FractionProvider(private val frac: Float) : () -> Float {
    override fun invoke(): Float {
        return frac
    }
}
