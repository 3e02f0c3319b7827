/*
 * Shows the items of an RSS feed set up as a custom page. The fragment reads its MenuItem from the
 * arguments and fetches that item's custom page content through PageContentAPI. It then appends
 * the feed entries to an RssListAdapter and shows them in a pull-to-refresh list whose pull
 * gesture is turned off. When the content or its feed is missing or empty, an error dialog is
 * shown instead.
 */
package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.RssListAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.MenuItem;
import com.seltetor.models.RssFeedItem;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.widgets.dialogs.Prompt;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class ExploreRssFeedFragment extends BaseFragment {

    protected RssListAdapter adapter;
    private CustomPageContent mCustomContent;
    private MenuItem mMenuItem;
    protected PullToRefreshListView list;
    protected TextView prompt;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Arguments must carry a serializable "MenuItem". It supplies the header text, the screen
        // name and the content id.
        mMenuItem = (MenuItem) getArguments().getSerializable("MenuItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_explore_rss, container, false);
        ((TextView) view.findViewById(R.id.header_title)).setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        list = (PullToRefreshListView) view.findViewById(R.id.rss_list);
        // With the mode DISABLED, no pull gesture can trigger the refresh listener registered
        // below.
        list.setMode(PullToRefreshBase.Mode.DISABLED);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Re-fetches the whole custom page; nothing here clears the adapter first.
                getData();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshView.onRefreshComplete();
                    }
                });
            }
        });
        ((TextView) view.findViewById(R.id.header_title)).setText(mMenuItem.getLabel());
        adapter = new RssListAdapter((MainActivity) getActivity());
        list.setAdapter(adapter);
        prompt = (TextView) view.findViewById(R.id.no_result_prompt);
        return view;
    }

    @Override
    public String getScreenName() {
        return mMenuItem.getLabel();
    }

    @Override
    protected void getData() {
        PageContentAPI api = new PageContentAPI(getActivity());

        DefaultHttpCallback callback = new DefaultHttpCallback() {

            @Override
            public void onSuccess(ModelResult result) {
                // Responses arriving after the fragment is detached are dropped. Otherwise
                // getString and getActivity in updateUi would run without a host.
                if (!that.isAdded())
                    return;
                // Stores the content and sets dataGetted to true only when the result object is
                // non-null.
                dataGetted = ((mCustomContent = (CustomPageContent) result.getObj()) != null);
                updateUi();
            }

        };

        // Requests the page by the menu item's custom content id; the second argument is passed as
        // null.
        api.customPageContent(mMenuItem.getCustomContentId(), null, callback);
    }

    @Override
    protected void updateUi() {
        // A null page, a null feed and an empty feed all end here with the error dialog, and
        // nothing is added to the list.
        if (mCustomContent == null || mCustomContent.getFeedContent() == null || mCustomContent.getFeedContent().isEmpty()) {
            Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_custom_page_empty));
            return;
        }
        List<RssFeedItem> rssItems = mCustomContent.getFeedContent();
        if (rssItems == null) {
            Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_custom_page_empty));
        } else {
            // Appends every feed entry to whatever the adapter already holds, then notifies it
            // once.
            for (int i = 0; i < rssItems.size(); i++) {
                adapter.addItem(rssItems.get(i));
            }
            adapter.notifyDataSetChanged();
        }
    }
}
