package com.intellij.jupyter.core.jupyter.nbformat

/** The kernel's command line, as in its kernel.json; `{connection_file}` stands for the connection file. */
class JupyterKernelSpec(val argv: List<String>)
