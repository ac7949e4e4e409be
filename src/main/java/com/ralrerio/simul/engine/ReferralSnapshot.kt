/*
 * Immutable referral and time-allowance state; defaults mean no invites yet, 600 daily seconds and
 * zero bonus.
 */
package com.ralrerio.simul.engine

data class ReferralSnapshot(
    val displayCode: String = "",
    val shareUrl: String = "https://app.example/simul/",
    val invitedCount: Int = 0,
    val maxInvites: Int = 10,
    val hasRedeemedInvite: Boolean = false,
    val dailyRemainingSeconds: Double = 10 * 60.0,
    val bonusRemainingSeconds: Double = 0.0,
)
