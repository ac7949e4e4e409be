/*
 * Wraps a Context and SimulUiState as a no-argument function that forwards to copyOutput.
 */
package com.ralrerio.simul.ui

import android.content.Context

class CopyOutputFunction(
    private val context: Context,
    private val state: SimulUiState
) : () -> Unit {
    override fun invoke() {
        copyOutput(context, state)
    }
}
