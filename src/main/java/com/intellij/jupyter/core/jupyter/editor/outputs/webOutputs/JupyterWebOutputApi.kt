package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.openapi.fileEditor.FileEditor

/** The web outputs of a notebook editor; the host's editor that shows them provides it. */
interface JupyterWebOutputApi {
    fun getFrontEndApi(): Any

    companion object {
        /**
         * A plain cast: an editor that doesn't implement this interface throws ClassCastException.
         */
        fun get(editor: FileEditor): JupyterWebOutputApi = editor as JupyterWebOutputApi
    }
}
