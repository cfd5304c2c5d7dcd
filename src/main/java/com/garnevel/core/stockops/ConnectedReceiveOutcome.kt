/*
 * Lists the five outcome kinds a connected receive can report.
 */
package com.garnevel.core.stockops

enum class ConnectedReceiveOutcome {
    Success, AuthRequired, Transient, Permanent, Malformed
}
