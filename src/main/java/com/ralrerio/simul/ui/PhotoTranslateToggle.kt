/*
 * A no-argument callback that calls togglePhotoOriginal on the given view model.
 */
package com.ralrerio.simul.ui

internal class PhotoTranslateToggle(private val receiver: SimulViewModel) : () -> Unit {
    override fun invoke() { receiver.togglePhotoOriginal() }
}
