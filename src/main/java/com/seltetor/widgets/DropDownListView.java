/*
 * Shows a selected value next to an arrow. Tapping either one opens PropertySelectFragment through
 * MainActivity, passing the stored filter and result listener in a Bundle. The click is then
 * forwarded to an optional external listener. Callers set the filter and listener beforehand and
 * update the shown text with setSeletecItem.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.property.PropertySelectFragment;
import com.seltetor.listeners.FragmentResultListener;

import java.io.Serializable;

public class DropDownListView extends FrameLayout implements View.OnClickListener {

    private TextView selected, arrow;

    private View.OnClickListener externalOnClickListener;
    private Serializable filter;
    private FragmentResultListener resultListener;

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.widget_dropdown, this, true);

        selected = (TextView) v.findViewById(R.id.selected);
        arrow = (TextView)v.findViewById(R.id.arrow);

        // Arrow colors come from app config keys and are read once, when the view is built.
        arrow.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        arrow.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        selected.setOnClickListener(this);
        arrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("filter", filter);
        // Stored under "fragment" next to "filter"; either value is null if its setter was never
        // called.
        bundle.putSerializable("fragment", resultListener);

        ((MainActivity) getContext()).startFragment(new PropertySelectFragment(), "Property-Select", null, bundle, null);

        // Runs after the fragment has been started, so the external listener sees the navigation
        // already under way.
        if (externalOnClickListener != null) {
            externalOnClickListener.onClick(v);
        }
    }

    /**
     * Changes only the shown text; the filter stays as it was.
     */
    public void setSeletecItem(String value) {
        selected.setText(value);
    }

    public Serializable getFilter() {
        return filter;
    }

    public void setFilter(Serializable filter) {
        this.filter = filter;
    }

    public FragmentResultListener getResultListener() {
        return resultListener;
    }

    public void setResultListener(FragmentResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public View.OnClickListener getExternalOnClickListener() {
        return externalOnClickListener;
    }

    public void setExternalOnClickListener(View.OnClickListener externalOnClickListener) {
        this.externalOnClickListener = externalOnClickListener;
    }
}
