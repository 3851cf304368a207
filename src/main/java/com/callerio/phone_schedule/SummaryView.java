/*
 * Compound view that inflates a layout with a label, an optional description and an optional
 * checkbox, all configured from the SummaryView XML attributes. The label and description can be
 * changed later through setters that reapply them, but the checkbox's visibility is fixed at
 * construction. Checked state and click listeners go straight to the inner CheckBox, which
 * PauseTasksDialog uses for its toggles.
 */
package com.callerio.phone_schedule;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SummaryView extends RelativeLayout {


    private String label;
    private String description;
    private boolean checkbox_enabled;
    private TextView label_view;
    private TextView description_view;
    private CheckBox checkbox_view;

    /**
     * Set before parseAttributes and init in every constructor, because both methods read it.
     */
    Context context;

    /**
     * Listens to the checkbox only, not to the whole row.
     */
    public void setOnCheckboxClickedListener(OnClickListener l)
    {
        checkbox_view.setOnClickListener(l);
    }

    public View getCheckboxView()
    {
        return checkbox_view;
    }

    public boolean getChecked()
    {
        return checkbox_view.isChecked();
    }

    public void setChecked(boolean b)
    {
        checkbox_view.setChecked(b);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        updateUI();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        updateUI();
    }

    /**
     * Without attributes, the label and description stay null and the checkbox stays hidden.
     */
    public SummaryView(Context _context)
    {
        super(_context);
        context = _context;
        init();
    }

    public SummaryView(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        context = _context;
        parseAttributes(attrs);
        init();
    }

    public SummaryView(Context _context, AttributeSet attrs, int defStyle) {
        super(_context, attrs, defStyle);
        context = _context;
        parseAttributes(attrs);
        init();
    }

    private void parseAttributes(AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SummaryView);
        // Values are read by indexes 0, 1 and 2, which must follow the attribute order of the
        // styleable; getString returns null for an attribute that is not set.
        label = ta.getString(0);
        description = ta.getString(1);
        checkbox_enabled = ta.getBoolean(2, false);
        ta.recycle();
    }

    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_summary_view, this);

        label_view = (TextView) findViewById(R.id.summary_label);
        description_view = (TextView) findViewById(R.id.summary_description);
        checkbox_view = (CheckBox) findViewById(R.id.checkbox);

        // Must come after the findViewById calls, because updateUI writes to those views.
        updateUI();
    }

    public void updateUI() {

        // A null or empty description hides its view, so the view takes no space.
        if (description == null || description.length() == 0) // hide description view if empty
        description_view.setVisibility(GONE);
        else
        description_view.setVisibility(VISIBLE);

        label_view.setText(label);
        description_view.setText(description);
        // checkbox_enabled has no setter, so the checkbox's visibility comes only from the XML
        // attribute.
        checkbox_view.setVisibility(checkbox_enabled? VISIBLE : GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
