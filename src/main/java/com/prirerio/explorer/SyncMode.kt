/*
 * Pairs each sync mode with a stored code and a display label.
 */
package com.prirerio.explorer

enum class SyncMode(val code: String, val label: String) {
    BACKUP_ONE_WAY("backup", "One-Way Backup (Phone → Server)"),
    TWO_WAY_SYNC("two_way", "Two-Way Sync (Phone ↔ Server)"),
    MANUAL_ONLY("manual", "Manual Only");

    companion object {
        /**
         * Any unknown code falls back to one-way backup rather than failing.
         */
        fun fromCode(code: String): SyncMode = entries.firstOrNull { it.code == code } ?: BACKUP_ONE_WAY
    }
}
