package com.github.solvavik.nexusdialog.validations;

/**
 * A problem found in the value of one form field.
 */
public abstract class ValidationError {

    private final String fieldName;
    private final String fieldLabel;

    public ValidationError(String fieldName, String fieldLabel) {
        this.fieldName = fieldName;
        this.fieldLabel = fieldLabel;
    }
}
