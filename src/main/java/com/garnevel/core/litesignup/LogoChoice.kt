package com.garnevel.core.litesignup

/** Which logo mark the user has chosen so far (None, a photo, or typed initials). */
enum class LogoChoice { None, Photo, Initials }
