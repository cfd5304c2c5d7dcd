/*
 * Exception carrying an HTTP status code, with the message "HTTP <code>".
 */
package com.garnevel.qsr.lite.net

class HttpStatusException(val code: Int) : Exception("HTTP $code")
