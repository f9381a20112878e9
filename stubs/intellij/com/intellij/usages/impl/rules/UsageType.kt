// IntelliJ Platform stand-in: usage types and the providers that give them.
package com.intellij.usages.impl.rules

import com.intellij.psi.PsiElement
import java.util.function.Supplier

class UsageType(private val name: Supplier<String>) {
    override fun toString(): String = name.get()
}

interface UsageTypeProvider {
    fun getUsageType(element: PsiElement): UsageType?
}
