/*
 * Declares an enum whose only two values are LISTEN and SPEAK.
 */
package com.ralrerio.simul.ui

enum class TalkMode { LISTEN, SPEAK }
