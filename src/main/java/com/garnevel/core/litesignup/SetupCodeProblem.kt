/*
 * Names five setup code problems, from a missing code to a failed save.
 */
package com.garnevel.core.litesignup

enum class SetupCodeProblem { Missing, NoConnection, BadCode, WrongMode, SaveFailed }
