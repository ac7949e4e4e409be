package com.ralrerio.simul.engine

import java.util.UUID

/**
 * One hotword rule: recognised aliases are corrected to term, and term translates as translation.
 */
data class HotwordItem(
    val id: String = UUID.randomUUID().toString(),
    val term: String,
    val translation: String,
    val aliases: List<String>,
    val enabled: Boolean = true,
)
