package com.garnevel.core.posui.manager

/** Which PIN field a manager-auth modal's inputs target. */
enum class ManagerAuthField { Cashier, Supervisor }
