/*
 * Enumerates the four main tabs as a fixed set of constants.
 */
package com.garnevel.shelf.ui

enum class MainTab { Today, Report, Sync, Me }
