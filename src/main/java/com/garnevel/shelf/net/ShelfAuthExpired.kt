package com.garnevel.shelf.net

import java.io.IOException

/**
 * The server refused the staff token (`401`).
 */
class ShelfAuthExpired : IOException("401")
