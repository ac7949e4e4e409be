/*
 * Tracks a speaking flag and reports muted while it is set and for 650 ms after it clears; only
 * setSpeaking is synchronized.
 */
package com.ralrerio.simul.engine

class MuteGate {
    @Volatile private var mutedUntilMs: Long = 0
    @Volatile private var speaking: Boolean = false

    @Synchronized
    fun setSpeaking(active: Boolean) {
        val previous = speaking
        speaking = active
        // Stay muted for a short moment after speaking stops.
        if (previous && !active) {
            mutedUntilMs = System.currentTimeMillis() + 650L
        }
    }

    fun isMuted(): Boolean = speaking || System.currentTimeMillis() < mutedUntilMs
}
