/*
 * Plugs code lenses into the IntelliJ inlay hints system as a provider with no settings that is
 * hidden from the settings page. For each file it gives out a CodeLensHintsCollector only when at
 * least one configured language server supports code lenses for that file on both the server and
 * client side. Otherwise it returns no collector, so other files skip collection entirely.
 */
package dev.j_a.ide.lsp.features.codeLenses

import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import javax.swing.JComponent
import javax.swing.JPanel

@Suppress("UnstableApiUsage")
object CodeLensInlayHintsProvider : InlayHintsProvider<NoSettings> {
    override val name: String = ""

    override val key: SettingsKey<NoSettings> =
        SettingsKey(UniquePluginId.create(""))

    /**
     * No preview text is given, and the provider is not shown in settings.
     */
    override val previewText: String?
        get() = null

    override val isVisibleInSettings: Boolean
        get() = false

    override fun createSettings(): NoSettings = NoSettings()

    /**
     * With no options to edit, the settings component is an empty panel.
     */
    override fun createConfigurable(settings: NoSettings): ImmediateConfigurable =
        object : ImmediateConfigurable {
            override fun createComponent(listener: ChangeListener): JComponent = JPanel()
        }

    override fun getCollectorFor(
        file: PsiFile,
        editor: Editor,
        settings: NoSettings,
        sink: InlayHintsSink,
    ): InlayHintsCollector? {
        // A file with no backing virtual file cannot be matched to a server.
        val virtualFile = file.virtualFile ?: return null

        // Checks the same support as the collector. The collector later repeats this check for
        // each configuration to decide where to send requests.
        val supported = LanguageServerManager.getInstance(file.project).serverConfigurations()
            .any {
                it.isSupported(
                    virtualFile,
                    ServerFeatures.TextDocument.codeLens,
                    ClientFeatures.TextDocument.codeLens
                )
            }

        // Null means this editor gets no code lens hints for the file.
        return if (supported) CodeLensHintsCollector(editor) else null
    }
}
