/*
 * Returns a RequiredField error when the input is null or an empty string, and returns null
 * otherwise. Any two instances of this exact class are equal.
 */
package com.github.solvavik.nexusdialog.validations;

import android.text.TextUtils;

/**
 * Default input validator to validate if required field is populated with a value.
 */
public class RequiredFieldValidator implements InputValidator {
    @Override
    public ValidationError validate(Object inputValue, String fieldName, String fieldLabel) {
        // Non-string values other than null always pass, so only null and "" are treated as
        // missing.
        if (inputValue == null || ((inputValue instanceof String) && TextUtils.isEmpty((String) inputValue))) {
            return new RequiredField(fieldName, fieldLabel);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the runtime class, so hashCode returns a constant to stay
        // consistent with it.
        return super.equals(o) || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
