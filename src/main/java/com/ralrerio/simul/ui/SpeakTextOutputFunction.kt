/*
 * Exposes the view model's speakTextOutput as a no-argument function.
 */
package com.ralrerio.simul.ui

class SpeakTextOutputFunction(
    private val vm: SimulViewModel
) : () -> Unit {
    override fun invoke() {
        vm.speakTextOutput()
    }
}
