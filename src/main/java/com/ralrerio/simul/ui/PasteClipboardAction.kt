/*
 * Wraps pasteClipboard as a no-argument callback that passes the stored context and view model on
 * each call.
 */
package com.ralrerio.simul.ui

import android.content.Context

private class PasteClipboardAction(private val context: Context, private val vm: SimulViewModel) : () -> Unit {
    override fun invoke() {
        pasteClipboard(context, vm)
    }
}
