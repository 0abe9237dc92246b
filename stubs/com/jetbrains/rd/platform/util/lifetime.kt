// Host stand-in: the project's lifetime, ended when the project closes.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime get() = definition
