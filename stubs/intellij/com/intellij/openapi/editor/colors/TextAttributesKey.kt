// IntelliJ Platform stand-in: the key of a highlighting style.
package com.intellij.openapi.editor.colors

data class TextAttributesKey(val externalName: String) {
    companion object {
        @JvmStatic
        fun createTextAttributesKey(externalName: String) = TextAttributesKey(externalName)
    }
}
