package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.solvavik.nexusdialog.FormModel;

/**
 * Base for a labelled field bound to the model under its name.
 */
public abstract class FormElementController {

    private final Context context;
    private final String name;
    private final String label;

    protected FormElementController(Context context, String name, String label) {
        this.context = context;
        this.name = name;
        this.label = label;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds the label and the field, showing the model's current value.
     */
    public View buildView(FormModel model) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView labelView = new TextView(context);
        labelView.setText(label);
        layout.addView(labelView);

        layout.addView(createFieldView(model));
        return layout;
    }

    /**
     * Builds the input view; it writes what the user enters back to the model.
     */
    protected abstract View createFieldView(FormModel model);
}
