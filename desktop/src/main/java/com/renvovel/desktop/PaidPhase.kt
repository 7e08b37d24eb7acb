package com.renvovel.desktop

/**
 * Phase of the paid-access flow.
 */
enum class PaidPhase {
    /**
     * Reordering entries changes their ordinal and compareTo results.
     */
    CHECKING,

    PAYWALL,

    PAYMENT,

    ACTIVE,
}
