/*
 * Implements a rename action that hands the work to language servers, choosing among the
 * configurations that support the file at the moment it is invoked. The interactive performRename
 * runs on the EDT, saves all documents and starts a modal progress task. That task first asks
 * servers for linked editing ranges and, on a non-empty answer, starts in-editor linked editing.
 * Otherwise it tries each rename-capable server in turn, finding the current name through
 * prepareRename or a local identifier search, and applies the returned workspace edit in a write
 * command. Failures appear as notifications or an editor hint, and the message keys come from a
 * lazily filled string cache in the companion.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.editor.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * A [Renamer] implementation that chooses the [LanguageServerConfiguration] to use, based on the state at the time it's invoked.
 */
internal class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {
  override fun getPresentableText(): String = LanguageServerMessageBundle.i18n(decryptString(-10797, 12617))

  override fun performRename() {
    // The caret and documents are read here, and runWithModalProgressBlocking is started from this
    // thread, so the method must run on the EDT.
    ThreadingAssertions.assertEventDispatchThread()

    // If the project, editor or file is missing from the data context, the method returns without
    // any message.
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
    val document = editor.document
    // The caret offset is taken once, before the modal task starts, so every server request
    // targets this one spot.
    val offset = editor.caretModel.offset
    val uri = DocumentUri.of(file)

    // Unsaved edits are written to disk before any server is asked, and the same is done again
    // after the task so that files changed by the workspace edit are saved too.
    FileDocumentManager.getInstance().saveAllDocuments()
    runWithModalProgressBlocking(
      project,
      LanguageServerMessageBundle.i18n(decryptString(-10789, -8340)),
    ) {
      // Linked editing takes precedence, and the interactive rename runs only when no server
      // returned any linked ranges.
      if (!renameWithLinkedEditingRanges(project, uri, file, editor, document, offset)) {
        performInteractiveLanguageServerRename(project, file, editor, offset, uri)
      }
    }
    FileDocumentManager.getInstance().saveAllDocuments()
  }

  override fun performRename(newName: String) {
    ThreadingAssertions.assertEventDispatchThread()

    // only meant to be called in tests
    assert(ApplicationManager.getApplication().isUnitTestMode) {
      decryptString(-10790, 11819)
    }

    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
    val document = editor.document
    val offset = editor.caretModel.offset
    val uri = DocumentUri.of(file)

    // A server is only used when both its rename capability and the client-side rename feature are
    // supported for this file.
    val configurations = LanguageServerManager.getInstance(project)
      .findServerConfigurations {
        it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
      }

    // When no server qualifies, nothing happens and no hint is shown.
    if (configurations.isEmpty()) {
      return
    }

    FileDocumentManager.getInstance().saveAllDocuments()
    runWithModalProgressBlocking(
      project,
      LanguageServerMessageBundle.i18n(decryptString(-10799, 28233)),
    ) {
      val identifier = uri.asIdentifier()
      for (configuration in configurations) {
        // The position is computed again for each configuration because each server can use its
        // own position encoding.
        val position = readAction { configuration.positionEncoding.offsetToPosition(document, offset) }
        // A false result means a read-only or response error has already been reported, so the
        // next server is tried; a true result, including a null edit, stops the loop.
        if (sendRenameRequest(configuration, identifier, position, newName)) {
          break
        }
      }
    }
    FileDocumentManager.getInstance().saveAllDocuments()
  }

  private suspend fun performInteractiveLanguageServerRename(
    project: Project,
    virtualFile: VirtualFile,
    editor: Editor,
    editorOffset: Int,
    fileUri: DocumentUri,
  ) {
    val languageServerManager = LanguageServerManager.getInstance(project)
    val configurations = languageServerManager
      .findServerConfigurations {
        it.isSupported(virtualFile, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
      }

    // The rename overload below reports its own errors, so an exception caught here comes from a
    // prepareRename request, and it stops trying further servers.
    var error: ResponseErrorException? = null
    try {
      val identifier = fileUri.asIdentifier()
      for (configuration in configurations) {
        if (performInteractiveLanguageServerRename(project, configuration, editor, editorOffset, virtualFile, identifier)) {
          return
        }
      }
    } catch (e: ResponseErrorException) {
      error = e
    }

    // no language server handled the rename
    withContext(Dispatchers.EDT) {
      // Without a server error, the generic wrong caret position message is shown instead.
      HintManager.getInstance().showErrorHint(
        editor,
        error?.message ?: RefactoringBundle.message("error.wrong.caret.position.symbol.to.rename"),
      )
    }
  }

  /**
   * Returns false when this server cannot identify a symbol at the caret, which lets the caller
   * try the next one. Once a rename request has been sent it returns true, even if that request
   * failed and was reported.
   */
  private suspend fun performInteractiveLanguageServerRename(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    editor: Editor,
    editorOffset: Int,
    virtualFile: VirtualFile,
    documentIdentifier: TextDocumentIdentifier,
  ): Boolean {
    val position = readAction { configuration.positionEncoding.offsetToPosition(editor.document, editorOffset) }
    val isPrepareRenameSupported = configuration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)
    val prepareRenameResult = if (isPrepareRenameSupported) {
      configuration.sendRequestAsync {
        textDocumentService.prepareRename(PrepareRenameParams(documentIdentifier, position))
      }
    } else {
      null
    }
    // If prepareRename is supported but its result is null, the server has found nothing to rename
    // here and this returns false. Only when prepareRename is unsupported does the local
    // identifier search stand in for it.
    val useBackupRename = !isPrepareRenameSupported

    if (prepareRenameResult == null && !useBackupRename) {
      return false
    }

    val renameText = readAction {
      val charsSequence = editor.document.charsSequence
      // The three result shapes are a plain range, a range with a placeholder (only the range is
      // used), and a default-behavior flag that selects the local identifier search. A
      // default-behavior result whose flag is false yields null, and the method then returns
      // false.
      val range: TextRange? = when {
        prepareRenameResult == null -> configuration.descriptor.clientCustomization.languageSyntaxSupport
          .findIdentifierRange(editor.document, editorOffset, null)
        prepareRenameResult.isFirst -> configuration.positionEncoding
          .rangeToTextRange(editor.document, prepareRenameResult.first)
        prepareRenameResult.isSecond -> configuration.positionEncoding
          .rangeToTextRange(editor.document, prepareRenameResult.second.range)
        prepareRenameResult.isThird && prepareRenameResult.third.isDefaultBehavior ->
          configuration.descriptor.clientCustomization.languageSyntaxSupport
            .findIdentifierRange(editor.document, editorOffset, null)
        else -> null
      }
      // The text currently covered by the range becomes the name argument passed to
      // sendRenameRequest.
      range?.subSequence(charsSequence)?.toString()
    } ?: return false

    withContext(Dispatchers.EDT) {
      sendRenameRequest(configuration, documentIdentifier, position, renameText)
    }

    return true
  }

  /**
   * Internal rather than private, so callers other than the two rename overloads can send a rename
   * directly.
   */
  internal suspend fun sendRenameRequest(
    configuration: LanguageServerConfiguration<*>,
    identifier: TextDocumentIdentifier,
    position: Position,
    newName: String,
  ): Boolean {
    try {
      val edit = configuration.sendRequestAsync {
        textDocumentService.rename(RenameParams(identifier, position, newName))
      }
      // A null edit leaves nothing to apply but still counts as success.
      if (edit != null) {
        // All workspace changes are applied inside a single write command, so they form one
        // undoable step.
        writeCommandAction(configuration.project, RefactoringBundle.message(decryptString(-10795, -29642))) {
          WorkspaceEditApplier.applyWorkspaceEdit(configuration.positionEncoding, edit)
        }
      }
      return true
    } catch (e: CancellationException) {
      throw e
    } catch (e: ReadOnlyModificationException) {
      configuration.descriptor.clientCustomization.windowUserInterfaceSupport
        .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
        .createNotification(
          LanguageServerMessageBundle.i18n(decryptString(-10793, -8010)),
          LanguageServerMessageBundle.i18n(decryptString(-10794, 29301)),
          NotificationType.ERROR,
        )
        .notify(configuration.project)
      return false
    } catch (e: ResponseErrorException) {
      // The server's message is HTML-escaped before it goes into the notification text alongside
      // the error code. When the server sends no message, a fixed text is used instead.
      val errorMessage = if (e.responseError?.message != null) {
        LanguageServerMessageBundle.i18n(
          decryptString(-10796, 21942),
          e.responseError.code,
          MarkupEscaping.escapeForHtml(e.responseError.message),
        )
      } else {
        LanguageServerMessageBundle.i18n(decryptString(-10791, 28047))
      }
      configuration.descriptor.clientCustomization.windowUserInterfaceSupport
        .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
        .createNotification(
          LanguageServerMessageBundle.i18n(decryptString(-10792, -23789)),
          errorMessage,
          NotificationType.ERROR,
        )
        .notify(configuration.project)
      return false
    }
  }

  /**
   * Returns true only after linked editing has been handed to the editor; no rename request is
   * sent on this path.
   */
  private suspend fun renameWithLinkedEditingRanges(
    project: Project,
    fileUri: DocumentUri,
    virtualFile: VirtualFile,
    editor: Editor,
    document: Document,
    fileOffset: Int,
  ): Boolean {
    val linkedEditingRangeTargets = LanguageServerManager.getInstance(project)
      .findServerConfigurations {
        it.isSupported(
          virtualFile,
          ServerFeatures.TextDocument.linkedEditingRange,
          ClientFeatures.TextDocument.linkedEditingRanges,
        )
      }
    // Servers are asked one by one, and the first one that returns a non-empty list of ranges
    // wins.
    for (target in linkedEditingRangeTargets) {
      val position = readAction {
        target.positionEncoding.offsetToPosition(document, fileOffset)
      }
      val params = LinkedEditingRangeParams().also {
        it.textDocument = fileUri.asIdentifier()
        it.position = position
      }
      val result = target.sendRequestAsync {
        textDocumentService.linkedEditingRange(params)
      }
      if (result != null && result.ranges.isNotEmpty()) {
        val range = readAction {
          // Only the first range is used to read the current text, while the full server result is
          // passed to the linked editing target.
          target.positionEncoding.rangeToTextRange(document, result.ranges.first())
        }
        val text = range.subSequence(document.charsSequence).toString()
        val linkedRangesTarget = LinkedEditingRangeTarget(text, DocumentUri.of(virtualFile), fileOffset, target.id, result)
        withContext(Dispatchers.EDT) {
          // Editor interaction must happen on the EDT, so the switch happens here, while the
          // network requests stay on the background coroutine.
          EditorTextInput.applyLinkedEditing(editor, linkedRangesTarget)
        }
        return true
      }
    }
    return false
  }

  private companion object {
    /**
     * A repeating seven-entry key used by unmaskChunk, indexed by character position modulo 7.
     */
    private val CHUNK_KEYS = intArrayOf(98, 114, 37, 26, 16, 24, 111)

    private val STRING_KEYS = intArrayOf(
      178, 160, 208, 90, 25, 162, 211, 73, 83, 136, 81, 40, 132, 51, 95, 230,
      31, 171, 72, 166, 57, 174, 103, 167, 241, 223, 78, 222, 198, 228, 54, 242,
      66, 130, 200, 186, 122, 52, 34, 182, 24, 140, 233, 145, 152, 48, 14, 79,
      9, 112, 29, 119, 253, 38, 36, 70, 12, 248, 127, 61, 68, 176, 89, 141,
      120, 181, 234, 163, 19, 18, 84, 37, 243, 16, 247, 4, 216, 149, 80, 217,
      86, 1, 8, 175, 97, 123, 92, 71, 32, 173, 183, 121, 105, 194, 23, 185,
      43, 56, 107, 21, 177, 212, 244, 157, 143, 214, 179, 64, 42, 41, 169, 110,
      0, 116, 75, 77, 151, 15, 220, 161, 180, 249, 146, 154, 111, 224, 30, 138,
      49, 236, 6, 96, 28, 117, 129, 137, 62, 199, 255, 26, 201, 65, 227, 98,
      168, 39, 196, 205, 221, 67, 189, 44, 218, 114, 58, 153, 60, 155, 124, 109,
      115, 5, 158, 229, 133, 172, 46, 50, 3, 93, 226, 251, 126, 87, 17, 187,
      94, 197, 215, 13, 202, 190, 252, 20, 45, 55, 7, 238, 134, 59, 210, 53,
      91, 76, 231, 195, 2, 147, 213, 204, 106, 142, 235, 102, 69, 135, 85, 239,
      22, 254, 131, 156, 165, 250, 203, 88, 33, 139, 108, 150, 188, 148, 113, 225,
      11, 104, 240, 232, 237, 209, 164, 74, 245, 128, 35, 47, 100, 118, 63, 170,
      125, 10, 159, 27, 207, 184, 192, 101, 246, 144, 193, 99, 206, 191, 219, 82,
    )

    /**
     * Holds the masked strings built in init; decryptString reads them by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * A cache that decryptString fills on first use for each slot, so every entry is unmasked at
     * most once.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Walks two blocks of length-prefixed chunks. After the first block runs out, it switches to
     * the second block with a fixed first chunk length of 16 and a mask of 15, then stops once
     * that block is exhausted. Each chunk goes into the next of the twelve slots.
     */
    init {
      val strings = arrayOfNulls<String>(12)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = '/'.code
      var index = -1
      var mask = 54
      var lastBlock = false
      // each chunk is prefixed by its length, the first one excepted
      while (true) {
        index++
        strings[count++] = unmaskChunk(data.substring(index, index + chunkLength), mask)
        index += chunkLength
        if (index < dataLength) {
          chunkLength = data[index].code
          continue
        }
        if (lastBlock) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 16
        index = -1
        mask = 15
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(12)
    }

    /**
     * Each character is XORed with the mask combined with the key entry for its position, and the
     * result is interned so that equal strings share one instance.
     */
    private fun unmaskChunk(chunk: String, mask: Int): String {
      val chars = chunk.toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (mask xor CHUNK_KEYS[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    /**
     * The id is mapped to a slot by an XOR and its low 16 bits. The low byte of the seed drives
     * the even character positions and the next byte drives the odd ones, each offset by a table
     * entry chosen by the first character.
     */
    private fun decryptString(id: Int, seed: Int): String {
      val index = (id xor 0xffffd5d0.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val key = STRING_KEYS[chars[0].code and 0xff]
        var evenKey = (seed and 0xff) - key
        // Negative differences are brought back into the range 0 to 255 by adding 256.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - key
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character, its key is rotated right by three bits within a byte and mixed
            // with the decoded character, so every later character depends on the output before
            // it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
