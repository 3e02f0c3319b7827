/*
 * Shows a list of events grouped under a heading for each start date in a RecyclerView. The events
 * come either from a JSON payload passed in the fragment arguments, which Gson parses locally, or
 * from PageContentAPI, which returns member events when the live-tile flag is set and general
 * events otherwise. getData chooses the source. Both paths end in setEventsView, which flattens
 * the events into adapter items and closes the progress dialog. setRecyclerView writes into the
 * view found in onCreateView, so the view must exist before any data arrives.
 */
package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.adapters.EventsAdapter;
import com.seltetor.adapters.EventsListAdapterItem;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.ExploreBaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Event;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ExploreEventsFragmentV2 extends ExploreBaseFragment {

    public static final String Tag = "Explore Area-Events-V2";
    public static final String EVENTS_LIVE_TILE = "EventsLiveTile";
    public static final String EVENTS_PAYLOAD = "EventsPayload";

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private List<Event> events;
    private boolean liveTile;
    private String payloadJson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, liveTile stays false and payloadJson stays null, so getData falls
        // back to the general events request.
        if (getArguments() != null) {
            liveTile = getArguments().getBoolean(EVENTS_LIVE_TILE, false);
            payloadJson = getArguments().getString(EVENTS_PAYLOAD, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.events_list, container, false);

        findViews(view);

        return view;
    }

    private void findViews(View view) {
        view.findViewById(R.id.events_parent).setBackgroundColor(SingleAppConfig.getInstance().
                colorForKey("body_background"));

        recyclerView = view.findViewById(R.id.events_list_recycler_view);
    }

    @Override
    protected void getData() {
        // A non-empty payload skips the network entirely: the dialog is shown and then closed in
        // the same call through setEventsView.
        if (payloadJson != null && payloadJson.length() > 0) {
            Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
            events = extractEvents(payloadJson);
            setEventsView();
            return;
        }

        PageContentAPI api = new PageContentAPI(getActivity());

        DefaultHttpCallback callback = new DefaultHttpCallback() {

            @Override
            public void onSuccess(ModelResult result) {
                List<Event> list = result.getList();

                events = list;

                setEventsView();
            }

        };
        // Both requests share one callback, so the rendering path is the same for member and
        // general events.
        if (liveTile) {
            api.memberEvents(callback);
        } else {
            api.events(callback);
        }

        // The dialog is shown after the request is issued; setEventsView closes it only if it is
        // still showing.
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
    }

    /**
     * Builds a flat item list: for each distinct start date, a heading item, then that date's
     * events. Between events of one date an item with the last flag true is added, and in the
     * final date group one follows every event. For example, date A with e1 and e2 and date B with
     * e3 give: heading A, e1, flagged, e2, heading B, e3, flagged.
     */
    private void setRecyclerView(List<Event> events) {

        layoutManager = new LinearLayoutManager(MainActivity.mainActivityInstance);
        recyclerView.setLayoutManager(layoutManager);

        List<EventsListAdapterItem> items = new ArrayList<>();
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            // Dates are compared as "MM/dd/yyyy" strings and kept in first-seen order, so the
            // groups follow the order of the incoming list rather than being sorted.
            if (!dates.contains(events.get(i).getStartDate("MM/dd/yyyy"))) {
                dates.add(events.get(i).getStartDate("MM/dd/yyyy"));
            }
        }
        for (int i = 0; i < dates.size(); i++) {
            int finalI = i;
            // The copy to finalI is needed because the lambda may only capture effectively final
            // locals.
            List<Event> eventsForDate = events.stream().filter(event -> dates.get(finalI).equals(event.getStartDate("MM/dd/yyyy")))
                    .collect(Collectors.toList());

            if (eventsForDate == null || eventsForDate.size() == 0) {
                continue;
            }

            // The heading text uses the long pattern (weekday, month name, day, year) taken from
            // the first event of the group.
            items.add(new EventsListAdapterItem(null, true, eventsForDate.get(0).getStartDate
                    ("E, MMMM d, yyyy"), false));
            for (int j = 0; j < eventsForDate.size(); j++) {
                Event event = eventsForDate.get(j);
                items.add(new EventsListAdapterItem(event, false, "", false));

                // This skips the flagged item only after the last event of a group that is not the
                // final date group.
                if (!(j < eventsForDate.size() - 1 || i == dates.size() - 1)) {
                    continue;
                }

                items.add(new EventsListAdapterItem(null, false, "", true));
            }
        }

        adapter = new EventsAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getScreenName() {
        return Tag;
    }

    /**
     * As a side effect this also assigns the events field. Any parse exception is swallowed and
     * yields an empty list, which renders nothing.
     */
    private List<Event> extractEvents(String payload) {
        try {
            if (payload.length() > 0) {
                Gson gson = new Gson();
                events = gson.fromJson(payload, new TypeToken<List<Event>>() {
                }.getType());
                return events;
            }
        } catch (Exception ignored) {
        }

        return new ArrayList<>();
    }

    private void setEventsView() {
        setRecyclerView(events);

        if (Progresser.isProgressDialogShowing()) {
            Progresser.close();
        }
    }
}
