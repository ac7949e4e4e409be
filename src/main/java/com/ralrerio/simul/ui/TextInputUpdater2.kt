/*
 * Forwards each text change to vm.updateTextInput as a String callback bound to one view model.
 */
package com.ralrerio.simul.ui

private class TextInputUpdater2(private val vm: SimulViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        vm.updateTextInput(text)
    }
}
