/*
 * Holds the UI state, view model, context, mic permission launcher and pending talk mode, so a
 * caller passes only a TalkMode and each call forwards everything to requestTalkWithMic.
 */
package com.ralrerio.simul.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class TalkWithMicCallback(
    private val state: SimulUiState,
    private val vm: SimulViewModel,
    private val context: Context,
    private val micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingTalkMode: MutableState<TalkMode>,
) : (TalkMode) -> Unit {
    override fun invoke(mode: TalkMode) {
        requestTalkWithMic(state, vm, context, micPermLauncher, pendingTalkMode, mode)
    }
}
