package com.garnevel.core.model

/** One role granted to a demo-mode account. */
enum class DemoRole { Supervisor, Cashier, Waiter, Pharmacist, Technician, ServiceProvider }
