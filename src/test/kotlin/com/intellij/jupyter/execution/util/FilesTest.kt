/*
 * Checks findNotebookVirtualFileOrNull on three paths: an existing `.ipynb` gives a file with the
 * same path, while a missing `.ipynb` and an existing `.txt` both give null.
 */
package com.intellij.jupyter.execution.util

import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FilesTest {
    @Test
    fun `finds a notebook by its path, and nothing for a missing path or another file`() {
        val dir = Files.createTempDirectory("notebooks")
        val notebook = dir.resolve("a.ipynb").apply { writeText("{}") }
        assertEquals(notebook.toString(), notebook.findNotebookVirtualFileOrNull()?.file?.path)
        assertNull(dir.resolve("missing.ipynb").findNotebookVirtualFileOrNull())
        assertNull(dir.resolve("a.txt").apply { writeText("{}") }.findNotebookVirtualFileOrNull())
    }
}
