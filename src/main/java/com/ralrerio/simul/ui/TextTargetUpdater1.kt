package com.ralrerio.simul.ui

/**
 * Passes each new target string to the view model unchanged.
 */
internal class TextTargetUpdater1(private val vm: SimulViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        vm.updateTextTarget(p1)
    }
}
