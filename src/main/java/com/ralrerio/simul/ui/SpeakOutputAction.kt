/*
 * Wraps vm.speakTextOutput as a no-argument callback bound to one view model.
 */
package com.ralrerio.simul.ui

private class SpeakOutputAction(private val vm: SimulViewModel) : () -> Unit {
    override fun invoke() {
        vm.speakTextOutput()
    }
}
