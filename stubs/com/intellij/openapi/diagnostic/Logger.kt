// Stand-in for the IDE platform.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
    fun debug(message: String) = logger.fine(message)

    fun warn(message: String, t: Throwable? = null) = logger.log(Level.WARNING, message, t)

    companion object {
        fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
    }
}
