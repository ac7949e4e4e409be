/*
 * Immutable record of a line's source text, its box position and size, and its translated text,
 * which defaults to empty.
 */
package com.ralrerio.simul.engine

data class PhotoTextLine(
    val id: String,
    val source: String,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val translated: String = "",
)
