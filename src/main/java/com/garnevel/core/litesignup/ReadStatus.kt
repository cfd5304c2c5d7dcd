/*
 * Names the four states of a read: waiting, reading, read and failed.
 */
package com.garnevel.core.litesignup

enum class ReadStatus { Waiting, Reading, Read, Failed }
