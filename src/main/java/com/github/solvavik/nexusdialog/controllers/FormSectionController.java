/*
 * Groups elements under a bold title and builds them as one vertical column, in the order they
 * were added; each element builds its own label and field against the model passed in.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.solvavik.nexusdialog.FormModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of form elements.
 */
public class FormSectionController {

    private final Context context;
    private final String title;
    private final List<FormElementController> elements = new ArrayList<FormElementController>();

    public FormSectionController(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    /**
     * Affects only views built afterwards, since buildView walks the list each time it runs.
     */
    public void addElement(FormElementController element) {
        elements.add(element);
    }

    /**
     * Builds the title over the views of the elements.
     */
    public View buildView(FormModel model) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(titleView);

        // Every element gets the same model, so fields with the same name share one value.
        for (FormElementController element : elements) {
            layout.addView(element.buildView(model));
        }
        return layout;
    }
}
