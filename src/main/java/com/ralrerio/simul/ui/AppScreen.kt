/*
 * Defines four fixed screen values; their declaration order sets ordinal and values() order.
 */
package com.ralrerio.simul.ui

enum class AppScreen { TALK, LECTURE, TEXT, PHOTO }
