package com.intellij.jupyter.core.jupyter.connections

/** How a session reaches its kernel; a kernel started on this machine needs none beyond its connection file. */
class JupyterConnectionParameters
