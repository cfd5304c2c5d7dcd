/*
 * Exception holding an HTTP status code, with message "HTTP <code>".
 */
package com.garnevel.coffee.lite.net

class HttpStatusException(val code: Int) : Exception("HTTP $code")
