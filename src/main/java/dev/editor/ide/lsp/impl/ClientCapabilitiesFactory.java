/*
 * Builds the Language Server Protocol capabilities this client advertises to a server, as one
 * lsp4j ClientCapabilities object. createClientCapabilities is the only public entry: it asks
 * three private builders for the workspace, text-document and window sections, then adds the
 * general section itself. Many protocol strings are not written as literals; each comes from
 * decrypt, which decodes an entry of the table filled by the static initializer and keeps it in a
 * parallel cache. The class has no instance state, so the two static arrays are the only shared
 * data, and the static initializer must run before any decrypt call, which class initialization
 * ensures.
 */
package dev.editor.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public final class ClientCapabilitiesFactory {

	/**
	 * Holds the still-encoded table entries, filled once by the static initializer; decrypt reads
	 * a slot and never writes back here.
	 */
	private static final String[] encryptedStrings;

	/**
	 * Lazily filled copy of decoded entries, indexed like encryptedStrings, so each slot is
	 * decoded at most once once it is non-null.
	 */
	private static final String[] cache;

	// Unpacks the two encoded blobs into length-prefixed chunks, each XOR-masked with a per-blob key
	static {
		// Room for 58 entries; cache is sized the same so any index valid for one is valid for the
		// other.
		final var strings = new String[58];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		int chunkLength = 13;
		// Starting at -1 lets the increment at the loop top land on 0 for the first chunk; after
		// that the same increment skips the length character that precedes each later chunk.
		int offset = -1;
		// Per-blob key; the first blob uses 69 and the second switches to 106.
		int key = 69;
		boolean lastBlob = false;
		while (true) {
			offset++;
			final var chars = blob.substring(offset, offset + chunkLength).toCharArray();
			int i = 0;
			do {
				// The mask cycles through seven values by position in the chunk, so position 7
				// reuses the mask of position 0.
				final int mask = switch (i % 7) {
					case 0 -> 108;
					case 1 -> 22;
					case 2 -> 45;
					case 3 -> 77;
					case 4 -> 94;
					case 5 -> 4;
					default -> 120;
				};
				// Combines the blob key with the positional mask; for the first blob at position 0
				// that is 69 ^ 108 = 41, so the character is XORed with 41.
				chars[i] = (char) (chars[i] ^ (key ^ mask));
				i++;
			} while (i < chars.length);
			// Entries are stored in reading order, first blob then second, which fixes the slot
			// numbers decrypt later computes.
			strings[count++] = new String(chars).intern();
			// Moves past the chunk just read; if characters remain, the character found there is
			// read as the length of the next chunk.
			if ((offset += chunkLength) < blobLength) {
				chunkLength = blob.charAt(offset);
				continue;
			}
			// Once the second blob is finished the loop ends; otherwise state is reset below to
			// start on the second blob.
			if (lastBlob) {
				break;
			}
			blob = "";
			blobLength = "".length();
			// The second blob's first chunk has a fixed length of 6, after which lengths again
			// come from the blob itself.
			chunkLength = 6;
			offset = -1;
			key = 106;
			lastBlob = true;
		}
		encryptedStrings = strings;
		cache = new String[58];
	}

	/**
	 * Assembles the full capability set in a fixed order: the three section builders run first
	 * through the constructor, then the general section is built and attached. Each call creates
	 * new objects, so callers may modify the result without touching other results.
	 */
	public static final ClientCapabilities createClientCapabilities() {
		// The fourth constructor argument is the experimental section, left null so nothing
		// experimental is advertised.
		final var clientCapabilities = new ClientCapabilities(createWorkspaceCapabilities(),
			createTextDocumentCapabilities(), createWindowCapabilities(), null);

		final var general = new GeneralClientCapabilities();
		// Three position encodings are offered; lsp4j sends them in list order and the server
		// picks one it also supports.
		general.setPositionEncodings(
			CollectionsKt.listOf(new String[] {decrypt(-24410, 3255),
					decrypt(-24404, 14510), decrypt(-24434, -19145),}));
		general.setRegularExpressions(
			new RegularExpressionsCapabilities(decrypt(-24392, 15299),
				decrypt(-24396, -4782)));
		// The true flag advertises cancel support for stale requests; the empty list names no
		// request types that should be retried after a content-modified error.
		general.setStaleRequestSupport(new StaleRequestCapabilities(true,
			CollectionsKt.emptyList()));

		// Declares the markdown parser name and version the client renders with; both values are
		// decoded at runtime.
		final var markdown = new MarkdownCapabilities(decrypt(-24438, 20389),
			decrypt(-24441, 6811));
		// The allowed-tags list tells the server which HTML tags may appear inside markdown it
		// sends; entries are kept in the order listed.
		markdown.setAllowedTags(CollectionsKt.listOf(new String[] {decrypt(-24422, -16917),
				decrypt(-24417, 31427), decrypt(-24413, -25207),
				decrypt(-24440, -10602), decrypt(-24400, 21082),
				decrypt(-24443, -16046), decrypt(-24429, -23909),
				decrypt(-24385, 2051), decrypt(-24426, -24342),
				decrypt(-24435, -2964), decrypt(-24439, -17233),
				decrypt(-24409, -18029), decrypt(-24447, 17988),
				decrypt(-24424, 24799), decrypt(-24420, 15847),
				"",
				decrypt(-24388, 16572),
				decrypt(-24427, 11842),
				decrypt(-24442, 17042), decrypt(-24425, -9965),
				"", decrypt(-24391, -21444), decrypt(-24398, 27297),
				decrypt(-24432, 13633), decrypt(-24387, 4447)}));
		general.setMarkdown(markdown);
		clientCapabilities.setGeneral(general);

		return clientCapabilities;
	}

	/**
	 * Builds the workspace section: edits the server may apply, refresh requests it may send,
	 * file-operation notifications, watched files and workspace symbols.
	 */
	private static final WorkspaceClientCapabilities createWorkspaceCapabilities() {
		final var workspace = new WorkspaceClientCapabilities();
		workspace.setApplyEdit(true);

		// Refresh support lets the server ask the client to re-request code lenses across the
		// workspace; the diagnostic and inlay hint sections below do the same for their features.
		final var codeLensWorkspace = new CodeLensWorkspaceCapabilities();
		codeLensWorkspace.setRefreshSupport(true);
		workspace.setCodeLens(codeLensWorkspace);

		workspace.setConfiguration(true);

		final var diagnosticWorkspace = new DiagnosticWorkspaceCapabilities();
		diagnosticWorkspace.setRefreshSupport(true);
		workspace.setDiagnostics(diagnosticWorkspace);

		final var didChangeWatchedFiles = new DidChangeWatchedFilesCapabilities();
		didChangeWatchedFiles.setDynamicRegistration(true);
		// Relative pattern support means file watchers the server registers may be rooted at a
		// base folder instead of using only global glob patterns.
		didChangeWatchedFiles.setRelativePatternSupport(true);
		workspace.setDidChangeWatchedFiles(didChangeWatchedFiles);

		final var executeCommand = new ExecuteCommandCapabilities();
		executeCommand.setDynamicRegistration(true);
		workspace.setExecuteCommand(executeCommand);

		// All six flags are set, so the server can receive both the will-create/delete/rename
		// requests before a change and the did-create/delete/rename notifications after it.
		final var fileOperations = new FileOperationsWorkspaceCapabilities();
		fileOperations.setWillCreate(true);
		fileOperations.setWillDelete(true);
		fileOperations.setWillRename(true);
		fileOperations.setDidCreate(true);
		fileOperations.setDidDelete(true);
		fileOperations.setDidRename(true);
		workspace.setFileOperations(fileOperations);

		final var inlayHintWorkspace = new InlayHintWorkspaceCapabilities();
		inlayHintWorkspace.setRefreshSupport(true);
		workspace.setInlayHint(inlayHintWorkspace);

		final var symbol = new SymbolCapabilities();
		symbol.setDynamicRegistration(true);
		// Symbol kinds come from CapabilityValueSets, the same list the document symbol section
		// uses below, so both report an identical set.
		symbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValueSets.symbolKinds));
		// Names the one workspace-symbol property the server may leave out and have filled in by a
		// later resolve request.
		symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(
			CollectionsKt.listOf(decrypt(-24395, 31862))));
		workspace.setSymbol(symbol);

		final var workspaceEdit = new WorkspaceEditCapabilities();
		// Document changes let the server send versioned text edits and, with the resource
		// operations below, create, rename or delete files inside one workspace edit.
		workspaceEdit.setDocumentChanges(true);
		workspaceEdit.setNormalizesLineEndings(true);
		workspaceEdit.setResourceOperations(CollectionsKt.listOf(new String[] {
				decrypt(-24389, 24973), decrypt(-24412, -24337), decrypt(-24436, -2342),}));
		// The failure-handling mode tells the server how the client behaves when part of a
		// workspace edit cannot be applied.
		workspaceEdit.setFailureHandling(decrypt(-24428, -8392));
		workspaceEdit.setChangeAnnotationSupport(null);
		workspace.setWorkspaceEdit(workspaceEdit);

		workspace.setWorkspaceFolders(true);

		return workspace;
	}

	/**
	 * Builds the text-document section, one capability object per editor feature, each attached to
	 * textDocument once configured; on-type formatting is the one feature here whose dynamic
	 * registration is set to false.
	 */
	private static final TextDocumentClientCapabilities createTextDocumentCapabilities() {
		final var textDocument = new TextDocumentClientCapabilities();

		final var codeAction = new CodeActionCapabilities();
		codeAction.setDynamicRegistration(true);
		// Lists the code-action property that the server may fill in later through a resolve
		// request instead of in the first response.
		codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(
			CollectionsKt.listOf(decrypt(-24433, 13101))));
		codeAction.setDataSupport(true);
		codeAction.setIsPreferredSupport(true);
		codeAction.setDisabledSupport(true);
		codeAction.setHonorsChangeAnnotations(true);

		// Literal support lets the server return CodeAction objects rather than bare commands, and
		// the kind value set below lists the kinds the client understands.
		final var codeActionLiteral = new CodeActionLiteralSupportCapabilities();
		final var codeActionKind = new CodeActionKindCapabilities();
		codeActionKind.setValueSet(CollectionsKt.listOf(new String[] {
				"", decrypt(-24446, -22189),
				decrypt(-24421, -13268), decrypt(-24445, -27159),
				decrypt(-24448, 19518), decrypt(-24411, 16717),
				decrypt(-24419, 24508), decrypt(-24444, 24781),
				decrypt(-24437, 19088),}));
		codeActionLiteral.setCodeActionKind(codeActionKind);
		codeAction.setCodeActionLiteralSupport(codeActionLiteral);

		textDocument.setCodeAction(codeAction);

		final var codeLens = new CodeLensCapabilities();
		codeLens.setDynamicRegistration(true);
		textDocument.setCodeLens(codeLens);

		final var completion = new CompletionCapabilities();
		completion.setDynamicRegistration(true);

		final var completionItem = new CompletionItemCapabilities();
		// The completion list capability names the item properties the server may send once as
		// list-wide defaults instead of on every item.
		completion.setCompletionList(new CompletionListCapabilities(
			CollectionsKt.listOf(new String[] {decrypt(-24430, 11860),
				decrypt(-24397, -7211)})));
		// Commit characters and preselect are turned off, so the server should not rely on
		// per-item commit characters or on preselected items.
		completionItem.setCommitCharactersSupport(false);
		completion.setCompletionItemKind(new CompletionItemKindCapabilities(CapabilityValueSets.completionItemKinds));
		completion.setContextSupport(true);
		completionItem.setDeprecatedSupport(true);
		// The order of formats in this list expresses the client's preference, first entry most
		// preferred.
		completionItem
			.setDocumentationFormat(CollectionsKt.listOf(new String[] {decrypt(-24394, 31393),
				decrypt(-24399, -8023)}));
		// Insert-replace support allows completion edits that carry separate insert and replace
		// ranges.
		completionItem.setInsertReplaceSupport(true);
		completionItem.setLabelDetailsSupport(true);
		completionItem.setPreselectSupport(false);
		// Names the completion item property that the server may defer to a completionItem/resolve
		// request.
		completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(
			CollectionsKt.listOf(decrypt(-24386, -440))));
		completionItem.setSnippetSupport(true);
		completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(
			CollectionsKt.listOf(CompletionItemTag.Deprecated)));
		// completionItem was configured above after being created; it only reaches the request
		// here, so settings made on it before this line are all carried.
		completion.setCompletionItem(completionItem);

		textDocument.setCompletion(completion);

		final var colorProvider = new ColorProviderCapabilities();
		colorProvider.setDynamicRegistration(true);
		textDocument.setColorProvider(colorProvider);

		final var definition = new DefinitionCapabilities();
		definition.setDynamicRegistration(true);
		definition.setLinkSupport(true);
		textDocument.setDefinition(definition);

		final var documentHighlight = new DocumentHighlightCapabilities();
		documentHighlight.setDynamicRegistration(true);
		textDocument.setDocumentHighlight(documentHighlight);

		final var documentLink = new DocumentLinkCapabilities();
		documentLink.setDynamicRegistration(true);
		documentLink.setTooltipSupport(true);
		textDocument.setDocumentLink(documentLink);

		final var documentSymbol = new DocumentSymbolCapabilities();
		documentSymbol.setDynamicRegistration(true);
		documentSymbol.setHierarchicalDocumentSymbolSupport(true);
		// Hierarchical support lets the server return nested DocumentSymbol trees; tag support
		// advertises the symbol tags from CapabilityValueSets.
		documentSymbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValueSets.symbolKinds));
		documentSymbol.setLabelSupport(true);
		documentSymbol.setTagSupport(
			new SymbolTagSupportCapabilities(CapabilityValueSets.symbolTags));
		textDocument.setDocumentSymbol(documentSymbol);

		final var foldingRange = new FoldingRangeCapabilities();
		foldingRange.setDynamicRegistration(true);
		// False means fold ranges may end at a character position, not only at whole lines.
		foldingRange.setLineFoldingOnly(false);
		final var foldingRangeKind = new FoldingRangeKindSupportCapabilities();
		// The three folding-range kinds the client recognizes; collapsedText below lets the server
		// supply the text shown when a range is folded.
		foldingRangeKind.setValueSet(
			CollectionsKt.listOf(new String[] {decrypt(-24403, -26944),
					decrypt(-24393, -27406), decrypt(-24414, -2246)}));
		foldingRange.setFoldingRangeKind(foldingRangeKind);
		final var foldingRangeSupport = new FoldingRangeSupportCapabilities();
		foldingRangeSupport.setCollapsedText(true);
		foldingRange.setFoldingRange(foldingRangeSupport);
		textDocument.setFoldingRange(foldingRange);

		final var formatting = new FormattingCapabilities();
		formatting.setDynamicRegistration(true);
		textDocument.setFormatting(formatting);

		final var implementation = new ImplementationCapabilities();
		implementation.setDynamicRegistration(true);
		implementation.setLinkSupport(true);
		textDocument.setImplementation(implementation);

		final var linkedEditingRange = new LinkedEditingRangeCapabilities();
		linkedEditingRange.setDynamicRegistration(true);
		textDocument.setLinkedEditingRange(linkedEditingRange);

		final var rangeFormatting = new RangeFormattingCapabilities();
		rangeFormatting.setDynamicRegistration(true);
		textDocument.setRangeFormatting(rangeFormatting);

		final var onTypeFormatting = new OnTypeFormattingCapabilities();
		onTypeFormatting.setDynamicRegistration(false);
		textDocument.setOnTypeFormatting(onTypeFormatting);

		final var hover = new HoverCapabilities();
		hover.setDynamicRegistration(true);
		// Hover and signature documentation share the same two format strings in reverse order;
		// since order states preference, hover and signature help prefer different formats, and
		// the second decrypt of each id is served from the cache.
		hover.setContentFormat(CollectionsKt.listOf(new String[] {decrypt(-24431, 5387),
			decrypt(-24415, -31261)}));
		textDocument.setHover(hover);

		final var inlayHint = new InlayHintCapabilities();
		inlayHint.setDynamicRegistration(true);
		// Three inlay-hint properties may be omitted in the first response and filled in later
		// through inlayHint/resolve.
		inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(
			CollectionsKt.listOf(new String[] {decrypt(-24423, 11207),
					decrypt(-24416, 5041), decrypt(-24418, -27394)})));
		textDocument.setInlayHint(inlayHint);

		final var selectionRange = new SelectionRangeCapabilities();
		selectionRange.setDynamicRegistration(true);
		textDocument.setSelectionRange(selectionRange);

		final var references = new ReferencesCapabilities();
		references.setDynamicRegistration(true);
		textDocument.setReferences(references);

		final var signatureHelp = new SignatureHelpCapabilities();
		signatureHelp.setDynamicRegistration(true);
		signatureHelp.setContextSupport(true);
		final var signatureInformation = new SignatureInformationCapabilities();
		// Active-parameter support lets each signature carry its own active parameter instead of
		// relying only on the one for the whole response.
		signatureInformation.setActiveParameterSupport(true);
		signatureInformation.setDocumentationFormat(
			CollectionsKt.listOf(new String[] {decrypt(-24415, -31261), decrypt(-24431, 5387)}));
		signatureHelp.setSignatureInformation(signatureInformation);
		textDocument.setSignatureHelp(signatureHelp);

		final var synchronization = new SynchronizationCapabilities();
		synchronization.setDynamicRegistration(true);
		// willSave and didSave are enabled, while willSaveWaitUntil is left unset, so the server
		// gets save notifications but is not asked for edits before saving.
		synchronization.setWillSave(true);
		synchronization.setDidSave(true);
		textDocument.setSynchronization(synchronization);

		final var typeDefinition = new TypeDefinitionCapabilities();
		typeDefinition.setDynamicRegistration(true);
		typeDefinition.setLinkSupport(true);
		textDocument.setTypeDefinition(typeDefinition);

		final var diagnostic = new DiagnosticCapabilities();
		diagnostic.setDynamicRegistration(true);
		diagnostic.setRelatedDocumentSupport(true);
		textDocument.setDiagnostic(diagnostic);

		final var publishDiagnostics = new PublishDiagnosticsCapabilities();
		publishDiagnostics.setCodeDescriptionSupport(true);
		publishDiagnostics.setDataSupport(true);
		publishDiagnostics.setRelatedInformation(true);
		// The Either right branch carries the explicit list of supported diagnostic tags rather
		// than the older plain boolean in the left branch.
		publishDiagnostics.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityValueSets.diagnosticTags)));
		publishDiagnostics.setVersionSupport(true);
		textDocument.setPublishDiagnostics(publishDiagnostics);

		final var typeHierarchy = new TypeHierarchyCapabilities();
		typeHierarchy.setDynamicRegistration(true);
		textDocument.setTypeHierarchy(typeHierarchy);

		final var callHierarchy = new CallHierarchyCapabilities();
		callHierarchy.setDynamicRegistration(true);
		textDocument.setCallHierarchy(callHierarchy);

		final var rename = new RenameCapabilities();
		rename.setDynamicRegistration(true);
		// Prepare support makes the client send textDocument/prepareRename first, so the server
		// can reject a rename or return the range to rename before any edit.
		rename.setPrepareSupport(true);
		// USE IDENTIFIER as default
		rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
		rename.setHonorsChangeAnnotations(true);
		textDocument.setRename(rename);

		// This second setter call replaces the linked-editing object set earlier; both carry the
		// same setting, so the value sent is unchanged.
		final var linkedEditingRange2 = new LinkedEditingRangeCapabilities();
		linkedEditingRange2.setDynamicRegistration(true);
		textDocument.setLinkedEditingRange(linkedEditingRange2);

		final var semanticTokens = new SemanticTokensCapabilities();
		semanticTokens.setDynamicRegistration(true);
		final var semanticTokensRequests = new SemanticTokensClientCapabilitiesRequests();
		final var semanticTokensRequestsFull = new SemanticTokensClientCapabilitiesRequestsFull();
		semanticTokensRequestsFull.setDelta(true);
		// Full-document requests use the object form so delta support can be declared; range
		// requests are declared unsupported through the boolean form.
		semanticTokensRequests.setFull(Either.forRight(semanticTokensRequestsFull));
		semanticTokensRequests.setRange(Either.forLeft(false));
		semanticTokens.setRequests(semanticTokensRequests);
		// Token types and modifiers come from the registries of the semantic tokens API library,
		// so tokens the server uses must match names registered there.
		semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
		semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
		semanticTokens.setFormats(CollectionsKt.listOf(decrypt(-24390, 5366)));
		semanticTokens.setOverlappingTokenSupport(true);
		semanticTokens.setMultilineTokenSupport(true);
		// Server cancel support lets the server cancel a semantic-token request;
		// augmentsSyntaxTokens signals that these tokens are layered over the client's own syntax
		// highlighting.
		semanticTokens.setServerCancelSupport(true);
		semanticTokens.setAugmentsSyntaxTokens(true);
		textDocument.setSemanticTokens(semanticTokens);

		return textDocument;
	}

	/**
	 * Builds the window section: progress reporting, showDocument requests and message action
	 * items.
	 */
	private static final WindowClientCapabilities createWindowCapabilities() {
		final var window = new WindowClientCapabilities();
		// Work-done progress lets the server create progress tokens and report progress the client
		// displays.
		window.setWorkDoneProgress(true);

		final var showDocument = new ShowDocumentCapabilities();
		showDocument.setSupport(true);
		window.setShowDocument(showDocument);

		final var showMessageRequest = new WindowShowMessageRequestCapabilities();
		final var messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
		// Additional property support means action items in showMessageRequest may carry extra
		// fields, which the client returns unchanged with the chosen item.
		messageActionItem.setAdditionalPropertiesSupport(true);
		showMessageRequest.setMessageActionItem(messageActionItem);
		window.setShowMessage(showMessageRequest);

		return window;
	}

	// Decodes and caches the string at the table slot derived from id, using a rolling two-byte key
	private static String decrypt(final int id, final int key) {
		// Maps the call-site id to a slot; for example id -24410 is 0xFFFFA0A6, XOR 0xFFFFA094
		// gives 0x32, so slot 50 is read.
		final int tableIdx = (id ^ 0xffffa094) & 0xffff;
		// Only the first request for a slot decodes; later calls with the same id skip straight to
		// the cached string.
		if (cache[tableIdx] == null) {
			final var stringBytes = encryptedStrings[tableIdx].toCharArray();
			// The low byte of the entry's first character picks a fixed offset from this 256-way
			// table; that character is then decoded with the rest.
			final int cipher = switch (stringBytes[0] & 0xff) {
				case 0 -> 125;
				case 1 -> 248;
				case 2 -> 205;
				case 3 -> 76;
				case 4 -> 127;
				case 5 -> 182;
				case 6 -> 155;
				case 7 -> 154;
				case 8 -> 145;
				case 9 -> 185;
				case 10 -> 200;
				case 11 -> 126;
				case 12 -> 181;
				case 13 -> 172;
				case 14 -> 39;
				case 15 -> 111;
				case 16 -> 113;
				case 17 -> 254;
				case 18 -> 46;
				case 19 -> 31;
				case 20 -> 98;
				case 21 -> 54;
				case 22 -> 194;
				case 23 -> 236;
				case 24 -> 210;
				case 25 -> 222;
				case 26 -> 213;
				case 27 -> 240;
				case 28 -> 144;
				case 29 -> 66;
				case 30 -> 117;
				case 31 -> 84;
				case 32 -> 212;
				case 33 -> 191;
				case 34 -> 90;
				case 35 -> 252;
				case 36 -> 89;
				case 37 -> 198;
				case 38 -> 8;
				case 39 -> 73;
				case 40 -> 187;
				case 41 -> 63;
				case 42 -> 116;
				case 43 -> 229;
				case 44 -> 119;
				case 45 -> 174;
				case 46 -> 239;
				case 47 -> 209;
				case 48 -> 55;
				case 49 -> 211;
				case 50 -> 218;
				case 51 -> 241;
				case 52 -> 121;
				case 53 -> 61;
				case 54 -> 108;
				case 55 -> 102;
				case 56 -> 20;
				case 57 -> 156;
				case 58 -> 201;
				case 59 -> 86;
				case 60 -> 75;
				case 61 -> 160;
				case 62 -> 152;
				case 63 -> 122;
				case 64 -> 110;
				case 65 -> 58;
				case 66 -> 48;
				case 67 -> 133;
				case 68 -> 141;
				case 69 -> 242;
				case 70 -> 178;
				case 71 -> 131;
				case 72 -> 59;
				case 73 -> 118;
				case 74 -> 163;
				case 75 -> 227;
				case 76 -> 83;
				case 77 -> 38;
				case 78 -> 208;
				case 79 -> 251;
				case 80 -> 19;
				case 81 -> 44;
				case 82 -> 18;
				case 83 -> 4;
				case 84 -> 105;
				case 85 -> 130;
				case 86 -> 56;
				case 87 -> 26;
				case 88 -> 115;
				case 89 -> 65;
				case 90 -> 17;
				case 91 -> 183;
				case 92 -> 244;
				case 93 -> 29;
				case 94 -> 0;
				case 95 -> 47;
				case 96 -> 215;
				case 97 -> 104;
				case 98 -> 190;
				case 99 -> 224;
				case 100 -> 94;
				case 101 -> 214;
				case 102 -> 226;
				case 103 -> 41;
				case 104 -> 147;
				case 105 -> 139;
				case 106 -> 235;
				case 107 -> 233;
				case 108 -> 74;
				case 109 -> 42;
				case 110 -> 37;
				case 111 -> 53;
				case 112 -> 179;
				case 113 -> 170;
				case 114 -> 143;
				case 115 -> 50;
				case 116 -> 103;
				case 117 -> 34;
				case 118 -> 150;
				case 119 -> 180;
				case 120 -> 69;
				case 121 -> 203;
				case 122 -> 158;
				case 123 -> 5;
				case 124 -> 192;
				case 125 -> 87;
				case 126 -> 79;
				case 127 -> 193;
				case 128 -> 57;
				case 129 -> 204;
				case 130 -> 24;
				case 131 -> 253;
				case 132 -> 250;
				case 133 -> 22;
				case 134 -> 199;
				case 135 -> 231;
				case 136 -> 78;
				case 137 -> 81;
				case 138 -> 232;
				case 139 -> 166;
				case 140 -> 161;
				case 141 -> 40;
				case 142 -> 96;
				case 143 -> 175;
				case 144 -> 238;
				case 145 -> 157;
				case 146 -> 85;
				case 147 -> 93;
				case 148 -> 88;
				case 149 -> 25;
				case 150 -> 10;
				case 151 -> 186;
				case 152 -> 101;
				case 153 -> 1;
				case 154 -> 177;
				case 155 -> 71;
				case 156 -> 92;
				case 157 -> 135;
				case 158 -> 220;
				case 159 -> 151;
				case 160 -> 28;
				case 161 -> 153;
				case 162 -> 136;
				case 163 -> 217;
				case 164 -> 60;
				case 165 -> 206;
				case 166 -> 245;
				case 167 -> 64;
				case 168 -> 140;
				case 169 -> 207;
				case 170 -> 216;
				case 171 -> 196;
				case 172 -> 255;
				case 173 -> 100;
				case 174 -> 51;
				case 175 -> 230;
				case 176 -> 165;
				case 177 -> 3;
				case 178 -> 219;
				case 179 -> 197;
				case 180 -> 189;
				case 181 -> 12;
				case 182 -> 7;
				case 183 -> 72;
				case 184 -> 225;
				case 185 -> 114;
				case 186 -> 246;
				case 187 -> 33;
				case 188 -> 146;
				case 189 -> 11;
				case 190 -> 99;
				case 191 -> 9;
				case 192 -> 68;
				case 193 -> 36;
				case 194 -> 162;
				case 195 -> 237;
				case 196 -> 77;
				case 197 -> 14;
				case 198 -> 45;
				case 199 -> 171;
				case 200 -> 243;
				case 201 -> 82;
				case 202 -> 137;
				case 203 -> 32;
				case 204 -> 129;
				case 205 -> 142;
				case 206 -> 106;
				case 207 -> 188;
				case 208 -> 159;
				case 209 -> 176;
				case 210 -> 173;
				case 211 -> 184;
				case 212 -> 109;
				case 213 -> 247;
				case 214 -> 6;
				case 215 -> 2;
				case 216 -> 52;
				case 217 -> 223;
				case 218 -> 132;
				case 219 -> 195;
				case 220 -> 120;
				case 221 -> 167;
				case 222 -> 249;
				case 223 -> 43;
				case 224 -> 228;
				case 225 -> 27;
				case 226 -> 70;
				case 227 -> 169;
				case 228 -> 138;
				case 229 -> 112;
				case 230 -> 91;
				case 231 -> 123;
				case 232 -> 202;
				case 233 -> 124;
				case 234 -> 107;
				case 235 -> 164;
				case 236 -> 23;
				case 237 -> 15;
				case 238 -> 35;
				case 239 -> 134;
				case 240 -> 30;
				case 241 -> 62;
				case 242 -> 80;
				case 243 -> 168;
				case 244 -> 95;
				case 245 -> 21;
				case 246 -> 234;
				case 247 -> 148;
				case 248 -> 49;
				case 249 -> 128;
				case 250 -> 16;
				case 251 -> 97;
				case 252 -> 13;
				case 253 -> 221;
				case 254 -> 67;
				default -> 149;
			};
			// The key's low byte, minus the offset and wrapped into 0..255, seeds the stream for
			// even positions; for key 3255 (0x0CB7) and offset 125 that is 183 - 125 = 58.
			int streamPosA = (key & 0xff) - cipher;
			if (streamPosA < 0)
				streamPosA += 256;
			// The key's second byte seeds the stream for odd positions; for key 3255 that is 12 -
			// 125 = -113, wrapped to 143.
			int streamPosB = ((key & 0xffff) >>> 8) - cipher;
			if (streamPosB < 0)
				streamPosB += 256;

			// Even and odd characters use separate streams, so the same key value decodes
			// characters differently depending on position.
			for (int i = 0; i < stringBytes.length; i++) {
				if (i % 2 == 0) {
					stringBytes[i] = (char) (stringBytes[i] ^ streamPosA);
					// After decoding, the stream byte is rotated right by three bits within eight
					// bits and XORed with the decoded character, so each output depends on all
					// earlier characters in its half.
					streamPosA = ((streamPosA >>> 3 | streamPosA << 5) ^ stringBytes[i]) & 0xff;
				} else {
					stringBytes[i] = (char) (stringBytes[i] ^ streamPosB);
					streamPosB = ((streamPosB >>> 3 | streamPosB << 5) ^ stringBytes[i]) & 0xff;
				}
			}
			// Interning makes equal decoded strings share one instance, the same as the entries
			// the static initializer stores.
			cache[tableIdx] = new String(stringBytes).intern();
		}
		return cache[tableIdx];
	}
}
