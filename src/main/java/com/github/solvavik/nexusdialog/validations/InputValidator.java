package com.github.solvavik.nexusdialog.validations;

/**
 * Checks the value of one form field.
 */
public interface InputValidator {

    /**
     * Returns the error for the given value, or null when the value is valid.
     */
    ValidationError validate(Object inputValue, String fieldName, String fieldLabel);
}
