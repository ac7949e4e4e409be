/*
 * Wraps copyOutput as a no-argument callback that passes the stored context and UI state on each
 * call.
 */
package com.ralrerio.simul.ui

import android.content.Context

private class CopyOutputAction(private val context: Context, private val state: SimulUiState) : () -> Unit {
    override fun invoke() {
        copyOutput(context, state)
    }
}
