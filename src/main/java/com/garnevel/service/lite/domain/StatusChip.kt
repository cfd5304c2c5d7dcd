/*
 * Lists the display states an appointment row can be shown in.
 */
package com.garnevel.service.lite.domain

enum class StatusChip { Booked, Confirmed, InProgress, Completed, NoShow, Cancelled }
