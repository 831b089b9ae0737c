// Stand-in for the IDE platform.
package com.intellij.openapi.fileEditor

interface FileEditor
