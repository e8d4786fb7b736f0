/*
 * Names the four app tabs as plain enum constants with no attached data.
 */
package com.prirerio.explorer

enum class AppTab { REMOTE, PHONE, BACKUP, TRANSFERS }
