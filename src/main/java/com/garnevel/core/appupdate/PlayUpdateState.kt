/*
 * The four display states for the in-app update prompt.
 */
package com.garnevel.core.appupdate

enum class PlayUpdateState { Hidden, Available, Downloading, Ready }
