/*
 * Wraps a Context and SimulViewModel as a no-argument function that forwards to pasteClipboard.
 */
package com.ralrerio.simul.ui

import android.content.Context

class PasteClipboardFunction(
    private val context: Context,
    private val vm: SimulViewModel
) : () -> Unit {
    override fun invoke() {
        pasteClipboard(context, vm)
    }
}
