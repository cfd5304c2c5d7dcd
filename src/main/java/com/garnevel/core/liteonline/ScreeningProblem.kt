/*
 * Lists the problem kinds a screening flow can report, covering photo, network, session, server
 * and reply cases.
 */
package com.garnevel.core.liteonline

enum class ScreeningProblem { Photo, Network, Session, Server, ReplyRequired, ReplyTooLong, ReplyUnavailable }
