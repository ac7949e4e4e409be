/*
 * Passes each target id string to vm.updateTextTarget for one view model.
 */
package com.ralrerio.simul.ui

private class TextTargetUpdater2(private val vm: SimulViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        vm.updateTextTarget(id)
    }
}
