/*
 * Gives localized strings by key from a bundle loaded once.
 */
package com.intellij.jupyter.core.jupyter

import java.util.ResourceBundle

object JupyterBundle {
    private val bundle = ResourceBundle.getBundle("messages.JupyterBundle")

    fun message(key: String): String = bundle.getString(key)
}
