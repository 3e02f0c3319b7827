package com.seltetor.multi;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seltetor.AppStart;
import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.stubbackend.StubBackend;
import com.seltetor.utils.Utils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Shared setup: the stub backend, the app pointed at it (multi-property or single), MainActivity started; helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class MultiTestBase {

    protected static StubBackend backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        AppStart.startBackend();
        backend = AppStart.backend;
    }

    @AfterClass
    public static void stopBackend() {
        AppStart.stopBackend(); // leaves the app single-property, its own client
    }

    /** Starts MainActivity in multi-property mode or not (the setting -Dmulti of the start), and waits for its first screen. */
    protected void start(boolean multi) {
        Utils.getProperties().setProperty("IsMultiPropertyMobileApp", Boolean.toString(multi));
        activity = AppStart.launch(true, null);
        controller = AppStart.controller;
    }

    /** Opens a link target as a tile tap does. */
    protected Fragment open(String link) {
        AppStart.navigate(activity, link);
        return top();
    }

    protected Fragment top() {
        return AppStart.top(activity);
    }

    /** Runs the main looper until done holds (replies arrive on HTTP threads) or maxMillis pass. */
    protected static void run(int maxMillis, BooleanSupplier done) {
        AppStart.run(maxMillis, done);
    }

    /** The texts the view shows, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Taps the view showing this text on the screen (or its nearest clickable parent). */
    protected void tapText(String text) {
        View found = AppStart.find(top().getView(), text);
        if (found == null) throw new AssertionError("nothing shows " + text + " in\n" + screenTexts());
        AppStart.click(found);
    }

    /** Types into the edit-text dialog showing now and taps its OK button; waits until another dialog shows. */
    protected void answerDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alert_text)).setText(text);
        dialog.findViewById(R.id.stay_button).performClick();
        run(8000, () -> ShadowDialog.getLatestDialog() != dialog);
    }

    /** The texts of each row a list on the screen holds (its adapter's views; header and footer rows included). */
    protected String rows(int listId) {
        ListView list = top().getView().findViewById(listId);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(texts(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    protected String screenTexts() {
        return texts(top().getView());
    }

    /** The texts of the dialog showing now, or null. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : null;
    }
}
