package com.github.solvavik.nexusdialog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.solvavik.nexusdialog.controllers.FormController;

/**
 * An activity showing a scrolling form; subclasses add its sections in initForm.
 */
public abstract class FormWithAppCompatActivity extends AppCompatActivity {

    private FormController formController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding, padding, padding);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(container);
        setContentView(scrollView);

        formController = new FormController();
        initForm();
        // Built after initForm, so the fields show the values it set.
        formController.addViewsTo(container);
    }

    /**
     * Adds the form's sections and sets its starting values.
     */
    protected abstract void initForm();

    public FormController getFormController() {
        return formController;
    }
}
