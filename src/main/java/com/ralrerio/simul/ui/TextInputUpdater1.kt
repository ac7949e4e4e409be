/*
 * A one-argument String callback that forwards each text change to vm.updateTextInput.
 */
package com.ralrerio.simul.ui

internal class TextInputUpdater1(private val vm: SimulViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        vm.updateTextInput(text)
    }
}
