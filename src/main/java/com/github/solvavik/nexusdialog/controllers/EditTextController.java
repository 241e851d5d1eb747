/*
 * Binds one model value to an EditText. The constructor only stores the hint and input type. When
 * the base class's buildView calls createFieldView, the field reads the model's current value, and
 * every later edit overwrites that value with the whole text as a String.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.github.solvavik.nexusdialog.FormModel;
import com.github.solvavik.nexusdialog.validations.InputValidator;

import java.util.Set;

/**
 * A labelled text field whose text is the model's value under its name.
 */
public class EditTextController extends FormElementController {

    private final String placeholder;
    private final int inputType;

    public EditTextController(Context context, String name, String label) {
        // Defaults to no hint and plain text input.
        this(context, name, label, null, null, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * The validators are accepted but not run: nothing validates the form.
     */
    public EditTextController(Context context, String name, String label, String placeholder,
                              Set<InputValidator> validators, int inputType) {
        super(context, name, label);
        this.placeholder = placeholder;
        this.inputType = inputType;
    }

    @Override
    protected View createFieldView(final FormModel model) {
        EditText editText = new EditText(getContext());

        // A flag given without a class (e.g. TYPE_TEXT_FLAG_MULTI_LINE) applies to text.
        int type = inputType;
        if ((type & InputType.TYPE_MASK_CLASS) == 0) {
            type |= InputType.TYPE_CLASS_TEXT;
        }
        editText.setInputType(type);
        editText.setHint(placeholder);

        Object value = model.getValue(getName());
        // A missing value shows as empty text; any other object shows through toString, e.g. the
        // Integer 3 appears as "3".
        editText.setText(value != null ? value.toString() : "");

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Always stores a String, even when the model first held another type, so after
                // one edit getValue returns text.
                model.setValue(getName(), s.toString());
            }
        });
        return editText;
    }
}
