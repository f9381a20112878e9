// IntelliJ Platform stand-in: a usage: a range in an element.
package com.intellij.usageView

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class UsageInfo(val element: PsiElement, val rangeInElement: TextRange, val isNonCodeUsage: Boolean)
