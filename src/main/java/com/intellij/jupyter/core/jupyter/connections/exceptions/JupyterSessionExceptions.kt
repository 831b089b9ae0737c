/*
 * Two wrappers that say which stage of building a session failed.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

class JupyterProcessStartException(cause: Throwable) : Exception(cause)

class JupyterVerifySessionException(cause: Throwable) : Exception(cause)
