/*
 * Names three sort keys: name, size and date.
 */
package com.prirerio.explorer

enum class SortField { NAME, SIZE, DATE }
