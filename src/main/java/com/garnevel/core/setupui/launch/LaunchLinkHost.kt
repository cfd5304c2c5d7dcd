package com.garnevel.core.setupui.launch

/**
 * The optional host-app surface [LaunchLinkActivity] routes through: a product whose
 * [android.app.Application] implements this interface receives the VIEW intent's `dataString`.
 * A null [launchLinkHandler] (or an Application that doesn't implement the interface) leaves the
 * operator on the main app as it is.
 */
interface LaunchLinkHost {
    val launchLinkHandler: LaunchLinkHandler?
}
