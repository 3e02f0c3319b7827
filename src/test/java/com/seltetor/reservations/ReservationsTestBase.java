package com.seltetor.reservations;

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
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Shared setup: the stub backend and MainActivity started as AppStart starts them; helpers to navigate and read screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class ReservationsTestBase {

    protected static StubBackend backend;
    protected MainActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        AppStart.startBackend();
        backend = AppStart.backend;
    }

    @AfterClass
    public static void stopBackend() {
        AppStart.stopBackend();
    }

    @Before
    public void startApp() {
        activity = AppStart.launch(true, null);
    }

    /** Opens a link target as a tile tap does. */
    protected Fragment open(String link) {
        AppStart.navigate(activity, link);
        return top();
    }

    protected void logIn(String email, String password) {
        open("/login");
        View screen = top().getView();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login).performClick();
        run(8000, () -> Utils.isMemberLogin(activity) && top().getView() != screen);
        run(1000, () -> false);
    }

    /** Fills the lookup form of the shown ReservationFragment and taps Continue; waits until another screen or a dialog shows. */
    protected void lookUp(String lastName, String confirmation) {
        Fragment lookup = top();
        ((EditText) lookup.getView().findViewById(R.id.last_name)).setText(lastName);
        ((EditText) lookup.getView().findViewById(R.id.confirmation_number)).setText(confirmation);
        lookup.getView().findViewById(R.id.continue_button).performClick();
        run(8000, () -> top() != lookup || dialogText() != null);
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
