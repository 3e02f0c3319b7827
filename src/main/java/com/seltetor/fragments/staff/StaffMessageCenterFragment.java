/*
 * Shows a two-tab message screen whose content area is filled by one child fragment for the
 * selected tab. findViews builds the tabs, preselects the second one and calls selectTabItem, and
 * the tab delegate calls selectTabItem again on each switch, so the shared selectedTabItem field
 * is always set before selectTabItem reads it. selectTabItem first clears the current child
 * fragment, then shows the message list for reference 1, or an alert when there are no messages,
 * and for reference 2 shows a page for a link saved in shared persistence.
 */
package com.seltetor.fragments.staff;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.seltetor.R;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.welcome.MessageFragment;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.GDTabItem;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTabs;

import java.util.Arrays;
import java.util.List;

public class StaffMessageCenterFragment extends BaseFragment {
    public static final String Tag = "Message";
    protected MainActivity mActivity;
    private View tabContentView;

    private GDTabItem selectedTabItem;
    private GDTabs tabView;

    @Override
    public String getScreenName() {
        return Tag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means layout parameters on the layout's root element are not
        // resolved against any parent.
        View v = inflater.inflate(R.layout.staff_message_center, null);
        findViews(v);
        return v;
    }


    private void findViews(View parentView) {
        tabView = parentView.findViewById(R.id.tabView);
        tabContentView = parentView.findViewById(R.id.tabContentView);
        // Only the tapped item is kept; the index is ignored because selectTabItem reads the
        // field, so the field must be assigned before that call.
        tabView.setDelegate((index, tabItem) -> {
            selectedTabItem = tabItem;
            selectTabItem();
        });

        List<GDTabItem> tabItems = Arrays.asList(
                new GDTabItem("Notifications", 1, false),
                new GDTabItem("Member Arrival Alert", 2, true)
        );


        // Index 1 is "Member Arrival Alert" (reference 2), so the screen opens on the link page
        // rather than the notifications list.
        selectedTabItem = tabItems.get(1);
        tabView.configureTabs(tabItems);

        selectTabItem();
    }

    private void selectTabItem() {

        // If there's an existing fragment, remove it
        Fragment selectedFragment = getChildFragmentManager().findFragmentById(R.id.tabContentView);
        if (selectedFragment != null) {
            getChildFragmentManager().beginTransaction().remove(selectedFragment).commit();
        }

        // The reference number, not the title or position, picks the content; an item with any
        // other reference leaves the area empty after the removal above.
        if (selectedTabItem.getReference() == 1) {
            // A null list and an empty list are treated the same way, as no messages.
            if (MessageManager.getManager().getMessages() == null || MessageManager.getManager().getMessages().isEmpty()) {

                // In the no-messages case the area stays empty, and OK asks the tab view to select
                // index 1, the second tab, moving the user off the empty notifications tab.
                new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(Utils.getMessageCenterLabel())
                        .setMessage("No messages to show")
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> tabView.selectTab(1))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                MessageFragment messageFragment = new MessageFragment();
                getChildFragmentManager().beginTransaction().replace(R.id.tabContentView, messageFragment).commit();
            }
        } else if (selectedTabItem.getReference() == 2) {
            // A missing or empty saved link adds no fragment, so the content area stays blank
            // after the earlier removal.
            if (Utils.getSharePersistent(mActivity, "MEMBER_MESSAGE_CENTER_LINK") != null &&
                    !Utils.getSharePersistent(mActivity, "MEMBER_MESSAGE_CENTER_LINK").isEmpty()) {
                Fragment linkFragment = new CustomPageLinkFragment(0, Utils.getSharePersistent(mActivity, "MEMBER_MESSAGE_CENTER_LINK"));
                getChildFragmentManager().beginTransaction().replace(R.id.tabContentView, linkFragment).commit();
            }
        }
    }
}
