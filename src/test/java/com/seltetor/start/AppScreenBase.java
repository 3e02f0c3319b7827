package com.seltetor.start;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.seltetor.AppStart;
import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.utils.Utils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** Shared setup of the screen tests: the stub backend, the app started as AppStart starts it, and a user's taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppScreenBase {

    protected MainActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        AppStart.stopBackend();
    }

    protected MainActivity start() {
        return activity = AppStart.launch(true, null);
    }

    protected Fragment open(String link) {
        AppStart.open(activity, link);
        return top();
    }

    protected Fragment top() {
        return AppStart.top(activity);
    }

    /** The texts the window (and an open dialog) shows, one a line. */
    protected String shown() {
        return String.join("\n", AppStart.texts(activity));
    }

    protected View view(int id) {
        return AppStart.screen(activity).findViewById(id);
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Taps a view and runs the looper until the condition holds (replies in) or 8 s pass. */
    protected void tap(View view, BooleanSupplier until) {
        view.performClick();
        AppStart.run(8000, until);
    }

    /** Taps the view showing this text in the tree of root (or its nearest clickable parent). */
    protected void tapText(View root, String text, BooleanSupplier until) {
        View found = AppStart.find(root, text);
        if (found == null) throw new AssertionError("nothing shows " + text);
        AppStart.click(found);
        AppStart.run(8000, until);
    }

    /** Whether the sliding settings menu holds an item with this text. */
    protected boolean menuShows(String text) {
        return AppStart.find(activity.getSlidingView(), text) != null;
    }

    protected boolean shows(String text) {
        return AppStart.texts(activity).contains(text);
    }

    protected void login(String user, String password) {
        open("/login");
        type(R.id.email, user);
        type(R.id.password, password);
        tap(view(R.id.login), () -> Utils.isMemberLogin(activity) || shown().contains("[dialog]"));
    }
}
