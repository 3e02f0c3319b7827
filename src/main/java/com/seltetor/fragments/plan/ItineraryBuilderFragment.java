/*
 * Shows the stored itinerary as a drag-and-drop list. Each day gets a header row followed by rows
 * for that day's items, with a header row of buttons above the list and an add-item footer below
 * it. getData loads the date-keyed item map from ItineraryListManager into the items field, and
 * updateUi turns that map into adapter rows. The header's buttons email the same map as one entry
 * per item, clear the list after a confirm dialog, or route toward the concierge screens. The add
 * footer opens the explore screen. onResume fixes the title bar text once and reuses it on later
 * resumes.
 */
package com.seltetor.fragments.plan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.ItineraryAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PlanBaseFragment;
import com.seltetor.fragments.concierge.ItineraryConciergeFragment;
import com.seltetor.fragments.explore.ExploreAreaFragment;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.fragments.reservations.ReservationListFragment;
import com.seltetor.listeners.AddItemListener;
import com.seltetor.listeners.SwipeToDeleteListener;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.EmailContent;
import com.seltetor.models.EmailParameters;
import com.seltetor.models.Itinerary;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.EmailApi;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;
import com.seltetor.widgets.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ItineraryBuilderFragment extends PlanBaseFragment implements View.OnClickListener {

    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Plan-Itinerary Builder";

    /**
     * Null until the first onResume, which stores the text used for the title bar on that and
     * every later resume.
     */
    private String cachedTitleBarText;
    private RelativeLayout mainLayout;
    private MainActivity mainActivity;

    private ItineraryAdapter adapter;
    private DragNDropListView list;

    /**
     * Maps a day key, parsed everywhere here with the pattern "EEE / MMM dd, yyyy", to that day's
     * items. It stays null until getData runs and is read by updateUi and the email action.
     */
    private Map<String, List<ItineraryItem>> items;
    private TextView firstDate;
    private View emailList;
    private View deleteList;

    private TextView dragItems;
    private ScreenConfig screenConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout params come from the container the
        // fragment is placed in.
        View view = inflater.inflate(R.layout.f_plan_itinerary_builder, null);

        mainActivity = (MainActivity) getActivity();
        mainLayout = mainActivity.getMainLayout();

        String pageName = "ItineraryBuilderFragment";

        // Applies the page settings to the activity's main layout and keeps the returned config,
        // which is checked below for transparent tiles.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, pageName);

        mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", pageName, null);

        list = (DragNDropListView) view.findViewById(R.id.list);
        adapter = new ItineraryAdapter(getActivity());
        // Swipe gestures on rows go to the delete listener, which is given the list itself.
        list.setOnTouchListener(new SwipeToDeleteListener(list));

        // The header reuses the packing-list header layout and holds the heading, first-date label
        // and the email, delete and concierge buttons.
        View buttonHeader = inflater.inflate(R.layout.plan_packing_list_header, null);

        TextView textView1 = (TextView) buttonHeader.findViewById(R.id.header_title);
        textView1.setText(getString(R.string.your_itinerary));
        textView1.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        View view1 = buttonHeader.findViewById(R.id.view_1);
        view1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));

        firstDate = (TextView) buttonHeader.findViewById(R.id.date);
        firstDate.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        emailList = buttonHeader.findViewById(R.id.email_list);
        emailList.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        emailList.setOnClickListener(this);

        deleteList = buttonHeader.findViewById(R.id.delete_list);
        deleteList.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        deleteList.setOnClickListener(this);

        dragItems = (TextView) buttonHeader.findViewById(R.id.drag_items);
        dragItems.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        View emailListConciergeView = buttonHeader.findViewById(R.id.email_list_concierge);
        emailListConciergeView.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        // The concierge button shows only when the persisted DISPLAY_EMAIL_CONCIERGE flag is set.
        // When hidden with GONE it cannot be tapped even though the listener below is attached.
        if (Utils.getSharePersistentBoolean(getActivity(), "DISPLAY_EMAIL_CONCIERGE")) {
            emailListConciergeView.setVisibility(View.VISIBLE);
        } else {
            emailListConciergeView.setVisibility(View.GONE);
        }

        emailListConciergeView.setOnClickListener(this);

        View buttonFooter = inflater.inflate(R.layout.plan_packing_list_footer, null);
        ImageView imageView1 = (ImageView) buttonFooter.findViewById(R.id.image_view_1);
        imageView1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_add"));

        TextView textView2 = (TextView) buttonFooter.findViewById(R.id.text_view_1);
        textView2.setTextColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_add_color"));

        // Tapping the footer's add area opens the explore screen, where items are picked.
        View mainPanel = buttonFooter.findViewById(R.id.add_item);
        mainPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.startFragment(new ExploreAreaFragment(), "Explore Area",
                        null, null, null);
            }
        });

        // Tapping empty header space hides the soft keyboard.
        buttonHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftInput(getActivity());
            }
        });

        // Header and footer wrap the adapter rows, so they stay above and below the day and item
        // rows.
        list.addHeaderView(buttonHeader);
        list.addFooterView(buttonFooter);
        list.setDragNDropAdapter(adapter);


        // setBackgroundColor gave each of these buttons a ColorDrawable, so getBackground is
        // non-null here and only its alpha changes to the activity's tile opacity.
        if (screenConfig.getHasTransparentTiles()) {
            int pagePanelTransparency = mainActivity.getTransparentTilesOpacity();

            emailListConciergeView.getBackground().setAlpha(pagePanelTransparency);
            emailList.getBackground().setAlpha(pagePanelTransparency);
            deleteList.getBackground().setAlpha(pagePanelTransparency);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_list:
                emailList();
                break;

            case R.id.delete_list:
                deleteList();
                break;
            // Logged-in members go to their reservation list. Otherwise an existing reservation
            // lookup leads straight to the concierge screen, and with no lookup the reservation
            // screen opens with a bundle naming itineraryConcierge as the target.
            case R.id.email_list_concierge:
                MainActivity mainActivity = (MainActivity) getActivity();
                Bundle bundle = new Bundle();

                if (Utils.isMemberLogin(mainActivity)) {
                    ((MainActivity) getActivity()).startFragment(new ReservationListFragment(), "Reservation-List", null, bundle, null);
                } else {
                    com.seltetor.models.ReservationLookupData reservationLookup = Utils.GetExistingReservationLookup(mainActivity);

                    if (reservationLookup == null) {
                        bundle.putString("reservationTargetParameter", "itineraryConcierge");
                        ((MainActivity) getActivity()).startFragment(new ReservationFragment(), "Reservations", null, bundle, null);
                    } else {
                        mainActivity.startFragment(ItineraryConciergeFragment.newInstance(),
                                "Concierge", null, null, null);
                    }
                }
                break;
        }
    }

    /**
     * Asks for an address in a text dialog, and the listener does all the work once the user
     * submits.
     */
    private void emailList() {
        AddItemListener listener = new AddItemListener() {
            @Override
            public void onAddItem(String email) {
                // An empty address is rejected before the format check. Both failures show an
                // error dialog and return without a request.
                if (StringUtils.isEmpty(email)) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_require_email));
                    return;
                } else if (!Utils.validEmail(email)) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_invalid_email));
                    return;
                }

                EmailApi emailApi = new EmailApi(getActivity());
                // Closes the progress dialog and shows the server's message under a failure or
                // success title. A null response counts as a failure with no message.
                DefaultHttpCallback callback = new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult modelResult) {
                        Progresser.close();
                        EmailApi.EmailResponse response = (EmailApi.EmailResponse) modelResult.getObj();
                        Progresser.close();
                        if (response == null || !response.isSuccess()) {
                            Prompt.showDialog(getActivity(), getString(R.string.prompt_failed),
                                    response != null ? response.getMessage() : null);
                        } else {
                            Prompt.showDialog(getActivity(), getString(R.string.prompt_success), response.getMessage());
                        }
                    }
                };

                List<EmailContent> emailContentList = new ArrayList<>();

                // With no loaded map the key set is empty, so the request still goes out with no
                // contents.
                Set<String> itins = items != null ? items.keySet() : Collections.<String>emptySet();

                for (String itin : itins) {
                    // Every item of a day shares that day's date parsed from its key. A day key
                    // holding three items adds three entries with the same date.
                    Date itinDate = DateUtils.getDateFromString(itin, "EEE / MMM dd, yyyy");

                    List<ItineraryItem> item = items.get(itin);

                    for (ItineraryItem itineraryItem : item) {

                        emailContentList.add(new EmailContent(itineraryItem.getName(), itinDate));
                    }
                }

                EmailParameters emailParams = new EmailParameters();
                emailParams.setEmailType("ItineraryList");
                emailParams.setEmailAddress(email);
                emailParams.setEmailContents(emailContentList);

                emailApi.sendEmail(emailParams, callback);
                // The progress dialog opens after the send is started and is closed by the
                // callback's onSuccess.
                Progresser.show(getActivity(), getString(R.string.prompt_sending_email));
            }
        };

        Prompt
                .showEditTextDialog(getActivity(), getString(R.string.prompt_email), getString(R.string.email_hint),
                        listener);
    }

    /**
     * Nothing changes unless the user confirms in the OK/Cancel dialog.
     */
    private void deleteList() {
        Prompt.showOkCancelDialog(getActivity(), getString(R.string.prompt_delete_list),
                getString(R.string.prompt_delete_list_question), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the visible rows first, then the stored items through the
                        // manager, hides the date label and replaces this screen with the
                        // first-time itinerary screen.
                        adapter.removeAll();
                        ItineraryListManager.getManager().removeAllItems(getActivity());
                        firstDate.setVisibility(View.GONE);

                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.startFragment(new ItineraryBuilderFirstTimeFragment(), "Plan-Itinerary Welcome", null, null, null);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();

        // Only the first resume chooses the text: the activity's current title if one was set,
        // otherwise the itinerary builder title string.
        if (cachedTitleBarText == null) {
            String defaultTitle = getString(R.string.title_itinerary_builder);

            cachedTitleBarText = mainActivity.getTitleBarWasSet() ? mainActivity.getTitleBarText() : defaultTitle;
        }

        mainActivity.setTitleBar(true, true, cachedTitleBarText, SingleAppConfig.getInstance().getHotelName(), "ItineraryBuilderFragment", null);
    }

    /**
     * Loads through the manager before reading its items, so the map reflects the stored data.
     * dataGetted becomes true only when a map was returned.
     */
    @Override
    protected void getData() {
        ItineraryListManager.getManager().loadData(getActivity());

        items = ItineraryListManager.getManager().getItineraryItems();

        updateUi();

        dataGetted = (items != null);
    }

    /**
     * Rows are appended in the map's key order with no clearing. A key with two items yields three
     * rows: one type 1 header holding the day text, then two type 0 item rows.
     */
    @Override
    protected void updateUi() {
        if (items != null) {
            Set<String> itins = items.keySet();

            for (String itin : itins) {
                // type 1: date header row
                Itinerary bean = new Itinerary(1, DateUtils.getDateString(itin,
                        "EEE / MMM dd, yyyy", Locale.ENGLISH,
                        "EEE / MMM dd, yyyy"));

                adapter.addItem(bean);

                List<ItineraryItem> item = items.get(itin);

                for (ItineraryItem itineraryItem : item) {
                    // type 0: itinerary item row
                    Itinerary bean2 = new Itinerary(0, itineraryItem);
                    adapter.addItem(bean2);
                }
            }
        }
    }

    private String getEmailListString() {
        String list = StringUtils.EMPTY;

        if (items != null) {
            Set<String> itins = items.keySet();

            for (String itin : itins) {
                String date = DateUtils.getDateString(itin, "EEE / MMM dd, yyyy", "MMM d yyyy");

                list += date + ",";

                List<ItineraryItem> item = items.get(itin);

                for (ItineraryItem itineraryItem : item) {
                    list += " - " + itineraryItem.getName() + ",";
                }
            }

            if (!StringUtils.isEmpty(list)) {
                list = list.substring(0, list.length() - 1);
            }
        }

        return list;
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
