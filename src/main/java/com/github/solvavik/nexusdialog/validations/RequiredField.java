package com.github.solvavik.nexusdialog.validations;

/**
 * Error for a required field that has no value.
 */
public class RequiredField extends ValidationError {

    public RequiredField(String fieldName, String fieldLabel) {
        super(fieldName, fieldLabel);
    }
}
