/*
 * Names the four post-charge steps that a PostChargeResult can list as completed.
 */
package com.garnevel.feature.service

enum class PostChargeStep { IssueBalances, CompleteAppointment, CreateCommissions, RedeemPackages }
