// IntelliJ Platform stand-in: an element of a file's PSI, a range of its text.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

/**
 * An interface in IntelliJ, here a class.
 */
public class PsiElement {
    private final PsiFile file;
    private final TextRange range;

    public PsiElement(PsiFile file, TextRange range) {
        this.file = file;
        this.range = range;
    }

    public Project getProject() {
        return file.getProject();
    }

    public PsiFile getContainingFile() {
        return file;
    }

    public TextRange getTextRange() {
        return range;
    }
}
