// IntelliJ Platform stand-in: a file's PSI, built from its document; its leaves are words and single characters.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiFile extends PsiElement {
    private final Project project;
    private final VirtualFile virtualFile;

    public PsiFile(Project project, VirtualFile virtualFile) {
        super(null, null);
        this.project = project;
        this.virtualFile = virtualFile;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public PsiFile getContainingFile() {
        return this;
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(0, getFileDocument().getTextLength());
    }

    public VirtualFile getVirtualFile() {
        return virtualFile;
    }

    public boolean isValid() {
        return virtualFile.isValid();
    }

    public Document getFileDocument() {
        return FileDocumentManager.getInstance().getDocument(virtualFile);
    }

    public PsiElement findElementAt(int offset) {
        CharSequence text = getFileDocument().getCharsSequence();
        if (offset < 0 || offset >= text.length()) return null;
        int start = offset;
        int end = offset + 1;
        if (Character.isJavaIdentifierPart(text.charAt(offset))) {
            while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) start--;
            while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) end++;
        }
        // A new element is built on each call, so equal lookups give distinct objects, unlike
        // IntelliJ, whose leaves stay the same objects until the PSI changes.
        return new PsiElement(this, new TextRange(start, end));
    }
}
