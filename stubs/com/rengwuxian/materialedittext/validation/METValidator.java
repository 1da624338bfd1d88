// Stand-in for MaterialEditText's validator base class (com.rengwuxian.materialedittext), which is not served on Maven Central.
package com.rengwuxian.materialedittext.validation;

/**
 * A rule a text field's content must meet. {@link #isValid} decides; when it fails, the field
 * shows {@link #errorMessage}, which the rule may set while checking.
 */
public abstract class METValidator {
    protected String errorMessage;

    public METValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** The message shown when the text does not meet the rule. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** Whether [text] meets the rule; [isEmpty] tells whether the field is empty. */
    public abstract boolean isValid(CharSequence text, boolean isEmpty);
}
