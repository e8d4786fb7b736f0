/*
 * An immutable snapshot of a volume's byte counts, with usedFraction as a Float ratio.
 */
package com.prirerio.explorer

data class DiskSpace(val totalBytes: Long, val freeBytes: Long, val availableBytes: Long, val usedBytes: Long, val usedFraction: Float)
