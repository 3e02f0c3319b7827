/*
 * Lists local-info listings for a menu item, one server page at a time. A pull at the bottom of
 * the list increments the page and fetches more. Each fetched page is appended to items, and
 * loadedCount marks how many of those have already been pushed into ListingAdapter, so loadItems
 * adds only the new ones. A Filter returned from ExploreFiltersFragment is stored and applied by
 * the adapter in updateUi. The map button plots the adapter's current items. The nearby button
 * sorts them. requestLocation rebuilds the adapter's contents from every item fetched so far.
 */
package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.seltetor.R;
import com.seltetor.adapters.ListingAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.ExploreBaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.listeners.FragmentResultListener;
import com.seltetor.models.Filter;
import com.seltetor.models.ListingItem;
import com.seltetor.models.MarkerInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ExploreLocalInfoFragment extends ExploreBaseFragment implements View.OnClickListener,
        LocationRequestFragment.LocationRequestListener {

    protected ListingAdapter adapter;
    protected PullToRefreshListView list;
    protected View showMap;
    protected View setFilters;
    protected View nearby;
    protected String title;
    protected String type;
    protected Filter filter;

    protected TextView prompt;
    protected TextView listingsDisclaimer;
    private MainActivity mainActivity;
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;
    /**
     * Holds every listing fetched across all pages, and is kept when the view is recreated. The
     * adapter may hold a filtered or re-sorted view of it.
     */
    protected List<ListingItem> items = new ArrayList<ListingItem>();
    private ExploreLocalInfoFragment fragment;

    public String Tag = "Explore Area-Shopping";
    private MenuItem mMenuItem;
    /**
     * Zero-based here, while the request sends page + 1, so the first fetch asks for page 1.
     */
    private int page = 0;
    /**
     * Index of the first item in items that has not yet been added to the adapter.
     */
    private int loadedCount = 0;

    /**
     * Placeholder menu item. onCreate replaces it with the one passed in the arguments.
     */
    public ExploreLocalInfoFragment() {
        mMenuItem = new MenuItem();
        mMenuItem.setLabel(Tag);
        mMenuItem.setCustomContentType("Shopping");
    }

    /**
     * Uses the listing type when it is non-empty, and falls back to the custom content type
     * otherwise.
     */
    protected String getType() {
        if (mMenuItem.getListingType().length() > 0) {
            return mMenuItem.getListingType();
        } else {
            return mMenuItem.getCustomContentType();
        }
    }

    protected String getTitle() {
        return mMenuItem.getLabel();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Arguments must carry a serializable "MenuItem". Its label also becomes Tag, which
        // getScreenName reports.
        mMenuItem = (MenuItem) getArguments().getSerializable("MenuItem");
        Tag = mMenuItem.getLabel();
        type = getType();
        title = getTitle();
        fragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_explore_shopping, null);

        mainActivity = (MainActivity) getActivity();
        mainLayout = mainActivity.getMainLayout();
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "ExploreLocalInfoFragment");

        mainActivity.setTitleBar(true, true, mMenuItem.getLabel(), SingleAppConfig.getInstance().getHotelName(), "ExploreLocalInfoFragment", null);

        list = (PullToRefreshListView) view.findViewById(R.id.list);
        // Only pulling at the end of the list triggers a refresh, which acts as "load next page".
        list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is incremented before the request, so a second pull asks the server for
                // page 2.
                page++;
                getData();
                // Completion is posted to the next pass of the message loop instead of waiting for
                // the network, so the pull indicator closes at once while the Progresser dialog
                // covers the wait.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshView.onRefreshComplete();
                    }
                });
            }
        });
        adapter = new ListingAdapter((MainActivity) getActivity(), this);
        // The new adapter is empty, so the counter is reset and the next loadItems re-adds every
        // item already held.
        loadedCount = 0;
        ((TextView) view.findViewById(R.id.header_title)).setText(title);
        ((TextView) view.findViewById(R.id.header_title)).setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        list.setAdapter(adapter);

        setFilters = view.findViewById(R.id.set_filters);
        setFilters.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        setFilters.setOnClickListener(this);
        showMap = view.findViewById(R.id.show_map);
        showMap.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        showMap.setOnClickListener(this);
        nearby = view.findViewById(R.id.near_by);
        nearby.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        nearby.setOnClickListener(this);

        prompt = (TextView) view.findViewById(R.id.no_result_prompt);
        listingsDisclaimer = (TextView) view.findViewById(R.id.listings_disclaimer);
        listingsDisclaimer.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        // The disclaimer text comes from shared persistent storage; when it is empty, the
        // disclaimer is hidden entirely.
        String disclaimerText = Utils.getSharePersistent(getActivity(), "LISTINGS_DISCLAIMER");
        if (StringUtils.isEmpty(disclaimerText)) {
            listingsDisclaimer.setVisibility(View.GONE);
        } else {
            listingsDisclaimer.setText(disclaimerText);
            listingsDisclaimer.setVisibility(View.VISIBLE);
        }

        if (!Utils.getSharePersistentBoolean(getActivity(), "SHOW_LISTINGS_FILTER")) {
            setFilters.setVisibility(View.GONE);
        }

        // Map and nearby only make sense when the menu item enables location filtering, so both
        // hide together.
        if (!mMenuItem.ListingShowLocationFilter()) {
            showMap.setVisibility(View.GONE);
            nearby.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.set_filters) {
            ExploreFiltersFragment filtersFragment = new ExploreFiltersFragment();
            // The callbacks only store or clear the filter field. It takes effect the next time
            // updateUi runs.
            filtersFragment.setResultListener(new FragmentResultListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void onResult(Object obj) {
                    filter = (Filter) obj;
                }

                @Override
                public void onClear() {
                    filter = null;
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("title", getTitle());
            ((MainActivity) getActivity()).startFragment(filtersFragment, "Explore Area-Filters", null, bundle, null);
        } else if (id == R.id.show_map) {
            // Markers are built from the adapter's current items, so they reflect any filter
            // already applied.
            List<MarkerInfo> list = new ArrayList<MarkerInfo>();
            List<ListingItem> items = adapter.getItems();
            for (ListingItem item : items) {
                LatLng location = new LatLng(item.getLatitude(), item.getLongitude());
                list.add(new MarkerInfo(location, item.getName(), item.getAddress()));
            }
            ((MainActivity) getActivity()).startMapFragment(list);
        } else if (id == R.id.near_by) {
            adapter.sortNearby();
        }
    }

    @Override
    protected void getData() {
        PageContentAPI api = new PageContentAPI(getActivity());

        DefaultHttpCallback callback = new DefaultHttpCallback() {

            @Override
            public void onSuccess(ModelResult result) {
                List<ListingItem> list = result.getList();

                // Guards against the list having been cleared to null before this response
                // arrives.
                if (items == null) {
                    items = new ArrayList<ListingItem>();
                }

                // The assignment records in dataGetted whether a list arrived. A null list appends
                // nothing but still refreshes the UI and closes the dialog.
                if (dataGetted = (list != null)) {

                    items.addAll(list);
                    // This loops over all accumulated items, not just the new page, so earlier
                    // pages are stamped again with the same label.
                    for (ListingItem item : items) {
                        item.setCategoryTitle(mMenuItem.getLabel());
                    }
                }

                updateUi();
                Progresser.close();
            }

        };

        // Sends the one-based page number for the current zero-based page counter.
        api.localInfoListingData(type, page + 1, callback);
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
    }

    @Override
    protected void updateUi() {
        if (items != null) {
            loadItems();
        }
        // The no-result prompt is only toggled while a filter is set. Without a filter, it keeps
        // its previous visibility.
        if (filter != null) {
            adapter.setFilter(filter);
            if (adapter.getItems().isEmpty()) {
                prompt.setVisibility(View.VISIBLE);
            } else {
                prompt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Appends only the unseen tail. For example, with 20 items loaded and a new page of 20, the
     * loop adds indices 20 to 39 and loadedCount becomes 40.
     */
    private void loadItems() {
        if (items != null) {
            int index = loadedCount;
            for (int i = index; i < items.size(); i++) {
                adapter.addItem(items.get(i));
            }
            loadedCount = items.size();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the adapter and resets the counter, so updateUi re-adds every fetched item after the
     * adapter has the activity's location.
     */
    private void setLocation() {
        adapter.removeAll();
        loadedCount = 0;
        adapter.setLocation(mainActivity);
        updateUi();
    }

    @Override
    public void requestLocation() {
        setLocation();
    }
}
