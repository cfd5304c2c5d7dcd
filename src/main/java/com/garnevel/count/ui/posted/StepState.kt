/*
 * Three states a step can be in: done, sending or waiting.
 */
package com.garnevel.count.ui.posted

enum class StepState { Done, Sending, Waiting }
