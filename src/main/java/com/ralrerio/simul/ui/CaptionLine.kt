/*
 * Pairs original and translated caption text with the TalkMode it came from.
 */
package com.ralrerio.simul.ui

import java.util.UUID

/**
 * Each new line gets a random UUID id, so same-text lines stay unequal.
 */
data class CaptionLine(
    val id: String = UUID.randomUUID().toString(),
    val original: String,
    val translated: String,
    val mode: TalkMode,
)
