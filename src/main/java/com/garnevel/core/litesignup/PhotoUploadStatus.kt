/*
 * Names the four states a queued photo upload can be in; PhotoUpload starts at Pending.
 */
package com.garnevel.core.litesignup

enum class PhotoUploadStatus { Pending, Uploading, Done, Failed }
