/*
 * Lists the reasons a back-office PIN entry is rejected.
 */
package com.garnevel.core.setupui

enum class BackOfficePinError { WrongPin, TooMany, PinShort }
