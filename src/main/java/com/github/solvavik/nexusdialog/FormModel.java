package com.github.solvavik.nexusdialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the values of a form's fields by field name.
 */
public class FormModel {

    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Returns the value of the field, or null when it was never set.
     */
    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }
}
