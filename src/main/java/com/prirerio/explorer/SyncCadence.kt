/*
 * Short labels for a rule's backup cadence, as the rule card's chip shows them.
 */
package com.prirerio.explorer

object SyncCadence {
    fun cadenceShortLabel(intervalMinutes: Long): String = when {
        intervalMinutes >= 1440 && intervalMinutes % 1440 == 0L -> "${intervalMinutes / 1440}d"
        intervalMinutes >= 60 && intervalMinutes % 60 == 0L -> "${intervalMinutes / 60}h"
        else -> "${intervalMinutes}m"
    }
}
