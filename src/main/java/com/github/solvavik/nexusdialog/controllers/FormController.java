package com.github.solvavik.nexusdialog.controllers;

import android.view.ViewGroup;

import com.github.solvavik.nexusdialog.FormModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a form's sections and the model their fields are bound to.
 */
public class FormController {

    private final FormModel model = new FormModel();
    private final List<FormSectionController> sections = new ArrayList<FormSectionController>();

    public FormModel getModel() {
        return model;
    }

    public void addSection(FormSectionController section) {
        sections.add(section);
    }

    /**
     * Adds the views of the sections to the container, reading the model as it stands now.
     */
    public void addViewsTo(ViewGroup container) {
        for (FormSectionController section : sections) {
            container.addView(section.buildView(model));
        }
    }
}
