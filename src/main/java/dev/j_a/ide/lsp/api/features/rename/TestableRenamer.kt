package dev.j_a.ide.lsp.api.features.rename

/** A renamer that tests can run with a given name instead of asking the user. */
interface TestableRenamer {
    /**
     * Runs the rename with newName, with no dialog.
     */
    fun performRename(newName: String)
}
