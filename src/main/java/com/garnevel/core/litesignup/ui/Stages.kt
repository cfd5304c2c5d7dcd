/*
 * A value-compared triple of integers for the sign-up, counter and online stages.
 */
package com.garnevel.core.litesignup.ui

data class Stages(val signUp: Int, val counter: Int, val online: Int)
