package com.seltetor.explore;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import okhttp3.OkHttpClient;

import com.seltetor.AppStart;
import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.BaseAPI;
import com.seltetor.stubbackend.StubBackend;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Starts stubs' StubBackend and the app's MainActivity (welcomed, at Home) pointed at it; opens screens by link target. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExploreTestBase {

    static StubBackend backend;
    ActivityController<MainActivity> controller;
    MainActivity activity;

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
        controller = AppStart.controller;
    }

    @After
    public void stopApp() {
        // the replies still on their way reach the screens that asked for them, not the next test's app
        run(8000, () -> {
            OkHttpClient client = ReflectionHelpers.getStaticField(BaseAPI.class, "httpClient");
            return client == null || client.dispatcher().runningCallsCount() == 0;
        });
        run(100, () -> false);
        controller.pause().stop().destroy();
    }

    /** Taps a tile of this link target: MainActivity.navigate, then waits for a new screen holding {@code text}. */
    Fragment open(MenuItem item, String text) {
        Fragment before = top();
        activity.navigate(item);
        run(8000, () -> top() != before && (text == null || texts().contains(text)));
        return top();
    }

    Fragment open(String link, String text) {
        MenuItem item = new MenuItem();
        item.setLinkTarget(link);
        item.setLabel(link);
        return open(item, text);
    }

    /** Runs the main looper until the condition holds (replies come in on the HTTP threads) or maxMillis pass. */
    static void run(int maxMillis, BooleanSupplier done) {
        AppStart.run(maxMillis, done);
    }

    Fragment top() {
        return AppStart.top(activity);
    }

    /** The shown texts of the top screen. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (top() != null && top().getView() != null) collect(top().getView(), texts);
        return texts;
    }

    /** The latest dialog's message (Prompt's alert_text). */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.alert_text);
        return text == null ? null : text.getText().toString();
    }

    /** The first shown view whose text is {@code text}, or whose list row holds it (rows come from the list's adapter). */
    View find(String text) {
        List<View> found = new ArrayList<>();
        walk(top().getView(), v -> {
            if (found.isEmpty() && v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) found.add(v);
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the shown text's view, or the first of its holders that handles taps (a tile, a list row). */
    void tap(String text) {
        AppStart.click(find(text));
    }

    private static void collect(View view, List<String> texts) {
        walk(view, v -> {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString().trim());
        });
    }

    /**
     * Visits the shown views. Rows of a list are made by its adapter, as the list does when laid out (the stand-in
     * title bar layout leaves the lists no height under Robolectric, so they lay out no rows themselves).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void walk(View view, Consumer<View> visit) {
        if (view.getVisibility() != View.VISIBLE) return;
        visit.accept(view);
        if (view instanceof AdapterView && ((AdapterView) view).getAdapter() != null) {
            AdapterView list = (AdapterView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) walk(list.getAdapter().getView(i, null, list), visit);
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                walk(holder.itemView, visit);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), visit);
        }
    }
}
