package com.seltetor.fragments.demo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.seltetor.R;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.widgets.dialogs.Progresser;

/**
 * DemoCheckOutFragment class
 * Fragment is used to check out process
 */
public class DemoCheckOutFragment extends BaseFragment {
    /**
     * Also returned as the screen name by getScreenName.
     */
    public final static String Tag = "Check Out";

    /**
     * Is used to return a screen name
     *
     * @return Return a screen name
     */
    @Override
    public String getScreenName() {
        return Tag;
    }

    // Main Activity
    protected MainActivity mActivity;

    // Form View
    LinearLayout formView;

    // Success View
    LinearLayout successView;

    // Submit Button
    private Button submitButton;

    /** Lifecycle Events */

    /**
     * Inflates the check out layout and finds its views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.demo_check_out, container, false);
        findViews(view);

        return view;
    }

    /**
     * Called when the fragment is first attached to its context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        mActivity = (MainActivity) context;
    }

    /**
     * Is used to find all the ui views
     *
     * @param view View
     */
    private void findViews(View view) {
        ConstraintLayout layout = (ConstraintLayout) view.findViewById(R.id.demo_check_out_parent);

        formView = (LinearLayout) layout.findViewById(R.id.demo_check_out_form_view);
        successView = (LinearLayout) layout.findViewById(R.id.demo_check_out_success_view);
        submitButton = (Button) layout.findViewById(R.id.demo_check_out_submit);

        // Nothing is validated or sent; every tap shows the progress dialog, then after 2000 ms
        // hides the form, shows the success view and closes the dialog. The Handler binds to the
        // main looper because the click runs on the main thread.
        submitButton.setOnClickListener(clickedView -> {
            Progresser.show(mActivity);
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                formView.setVisibility(View.GONE);
                successView.setVisibility(View.VISIBLE);
                Progresser.close();
            }, 2000);
        });
    }
}
