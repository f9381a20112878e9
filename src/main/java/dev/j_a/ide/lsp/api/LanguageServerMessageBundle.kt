package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

/** The library's messages; a key that the bundle lacks stands for itself. */
object LanguageServerMessageBundle {
    /**
     * A missing bundle gives null, and then every key is returned unchanged.
     */
    private val bundle = runCatching { ResourceBundle.getBundle("messages.LanguageServerMessageBundle") }.getOrNull()

    /**
     * Params apply only to found keys: "{0} started" with "x" gives "x started"; a missing key
     * comes back as is, with its params dropped.
     */
    fun i18n(key: String, vararg params: Any?): String =
        if (bundle?.containsKey(key) == true) MessageFormat.format(bundle.getString(key), *params) else key

    fun lazyI18n(key: String): Supplier<String> = Supplier { i18n(key) }
}
