package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.github.solvavik.nexusdialog.FormModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled spinner over the items; the chosen item itself is the model's value under its name.
 * While that value is none of the items, the prompt shows in their place and the value is kept.
 */
public class SelectionController extends FormElementController {

    private final String prompt;
    private final List<String> items;

    /**
     * The prompt titles the spinner's choice dialog. isRequired and useItemsAsValues are accepted
     * for the signature: the item itself is always the value and nothing validates the form.
     */
    public SelectionController(Context context, String name, String label, boolean isRequired,
                               String prompt, List<String> items, boolean useItemsAsValues) {
        super(context, name, label);
        this.prompt = prompt;
        this.items = items;
    }

    @Override
    protected View createFieldView(final FormModel model) {
        Spinner spinner = new Spinner(getContext());
        spinner.setPrompt(prompt);

        // Shows the model's value when it is one of the items; otherwise the prompt shows first,
        // and the model keeps its value until the user picks an item.
        final List<String> shown = new ArrayList<String>(items);
        int position = items.indexOf(model.getValue(getName()));
        if (position < 0) {
            shown.add(0, prompt);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, shown);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        if (position >= 0) {
            spinner.setSelection(position);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (items.contains(shown.get(position))) {
                    model.setValue(getName(), shown.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }
}
