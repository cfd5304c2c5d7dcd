/*
 * Defines a message-less IllegalStateException subtype that carries no fields or cause.
 */
package com.garnevel.feature.refund

class RefundQuoteUnavailableException : IllegalStateException()
