/*
 * A one-argument String callback that forwards each target id to vm.updateTextTarget.
 */
package com.ralrerio.simul.ui

internal class TextTargetUpdater1(private val vm: SimulViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        vm.updateTextTarget(id)
    }
}
