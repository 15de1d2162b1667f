package org.example.aurora.player

import java.io.IOException

/**
 * IOException carrying a rejection code as its message, with an optional cause.
 */
class StartupRejected(val code: String, cause: Throwable? = null) : IOException(code, cause)
