package com.intellij.jupyter.core.jupyter.helper

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile

/** The editors that the host has open on [file], null when there are none. */
fun getAllJupyterEditors(file: VirtualFile): List<FileEditor>? = FileEditorManager.getAllEditors(file).toList().ifEmpty { null }
