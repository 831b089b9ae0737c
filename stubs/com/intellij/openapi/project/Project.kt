// Stand-in for the IDE platform.
package com.intellij.openapi.project

interface Project
