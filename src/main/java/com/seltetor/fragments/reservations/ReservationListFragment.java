/*
 * Shows the logged-in member's reservations between two chosen dates and, when a service target
 * narrows them to one match, opens that service screen directly. onCreateView builds the list with
 * a header and a footer, colours the controls from SingleAppConfig and sets a default range of
 * today to one month ahead. getData hides the controls, asks ReservationsAPI for the range and
 * shows a progress dialog. Its callback stores the result in reservations. updateUi then filters
 * that list by target and fills the adapter, and processResponse closes the dialog, restores the
 * controls and reattaches the adapter. target and isDigitalKey come from the fragment arguments
 * and change which screens are opened automatically.
 */
package com.seltetor.fragments.reservations;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.ReservationAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.concierge.ItineraryConciergeFragment;
import com.seltetor.fragments.concierge.TracNCareFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Reservation;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationResult;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDButton;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Progresser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

public class ReservationListFragment extends ReservationBaseFragment
{

    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Reservation-List";
    private ReservationAdapter adapter;
    private ListView list;
    private TextView title;
    private TextView noReservations;
    private GDButton startDateBtn;
    private GDButton endDateBtn;
    private GDButton refreshBtn;
    private GDTextView dateDivider;
    private GDButton reservationLookupButton;
    private RelativeLayout reservationLookupButtonContainer;
    /**
     * The same MM/dd/yyyy formatter labels the date buttons and formats the request parameters, so
     * the dates shown are exactly the dates sent.
     */
    private DateFormat dateFormatter;
    private Date startDate;
    private Date endDate;
    /**
     * Null until a response arrives. Once it is non-null, getData clears the old rows before
     * reloading. updateUi replaces null with an empty list.
     */
    private List<ReservationDetail> reservations;
    /**
     * Chooses the filter in updateUi ("trackNCare", "concierge", "itineraryConcierge" or
     * "book-services"). Any other value, null included, lists every reservation. It is also passed
     * to the adapter and to the lookup screen.
     */
    private String target;
    public static final String RESERVATION_TARGET_PARAMETER = "reservationTargetParameter";
    /**
     * When true and a response holds no reservations, processResponse navigates to the digital key
     * link.
     */
    private boolean isDigitalKey=false;

    /**
     * A value set here is replaced in onCreateView whenever the fragment has arguments, with null
     * if they lack the key.
     */
    public void setTarget(String target)
    {
        this.target = target;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(getArguments() != null)
        {
            target = getArguments().getString(RESERVATION_TARGET_PARAMETER);
            // Only ever switched on here. A later view creation without the flag leaves it true.
            if(getArguments().getBoolean("isDigitalKey")){
                isDigitalKey=true;

            }
        }

        View view = inflater.inflate(R.layout.f_reservation_list, null);
        view.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));
        list = (ListView) view.findViewById(R.id.list);
        adapter = new ReservationAdapter(getActivity());
        // The empty-list message sits in the list header, so it appears inside the scrolling list
        // rather than over it.
        View header = inflater.inflate(R.layout.explore_discounts_header, null);
        title = (TextView) view.findViewById(R.id.reservation_list_title);
        title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        noReservations = (TextView) header.findViewById(R.id.no_reservations);
        noReservations.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        startDateBtn = (GDButton) view.findViewById(R.id.reservation_list_start_date);
        startDateBtn.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        startDateBtn.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        endDateBtn = (GDButton) view.findViewById(R.id.reservation_list_end_date);
        endDateBtn.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        endDateBtn.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        refreshBtn = (GDButton) view.findViewById(R.id.reservation_list_refresh);
        refreshBtn.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
        refreshBtn.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_icon_color"));
        dateDivider = (GDTextView) view.findViewById(R.id.reservation_list_dates_divider);
        dateDivider.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        // startDate keeps the current time of day, while picked dates are set to midnight.
        // addMonths clamps to the month's end, so Jan 31 becomes the last day of February.
        startDate = new Date();
        endDate = DateUtils.addMonths(startDate, 1);
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
        startDateBtn.setText(dateFormatter.format(startDate));
        endDateBtn.setText(dateFormatter.format(endDate));

        reservationLookupButton = (GDButton) view.findViewById(R.id.reservation_list_lookup_btn);
        reservationLookupButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        reservationLookupButton.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        reservationLookupButton.setText(getString(R.string.lookup_missing_reservation));
        reservationLookupButtonContainer = (RelativeLayout) view.findViewById(R.id.reservation_list_lookup_btn_container);

        View footer = inflater.inflate(R.layout.layout_bottom_logo, null);

        list.addHeaderView(header);
        list.addFooterView(footer);
        list.setAdapter(adapter);

        startDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(true);
            }
        });

        endDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(false);
            }
        });

        // Changing a date does not reload by itself. The list is fetched again only here, and the
        // empty message is hidden first so a stale one does not stay on screen.
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noReservations.setVisibility(View.GONE);
                getData();
            }
        });

        reservationLookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is forwarded only when it is non-empty. Otherwise the lookup screen
                // gets a null bundle.
                Bundle bundle = null;
                if(target != null && !target.isEmpty())
                {
                    bundle = new Bundle();
                    bundle.putString(RESERVATION_TARGET_PARAMETER, target);
                }
                ((MainActivity) getActivity()).startFragment(new ReservationFragment(), "Reservations", null, bundle, null);
            }
        });

        return view;
    }

    /**
     * Opens a picker that starts on the current start or end date, capped at two years from now.
     * There is no minimum, and no check that the start comes before the end.
     */
    private void showDatePicker(boolean isStartDate)
    {
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        Date maxDate = DateUtils.addYears(now, 2);
        if(isStartDate)
        {
            cal.setTime(startDate);
            DatePickerDialog dp = new DatePickerDialog(getActivity(), startDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dp.getDatePicker().setMaxDate(maxDate.getTime());
            dp.show();
        }
        else
        {
            cal.setTime(endDate);
            DatePickerDialog dp = new DatePickerDialog(getActivity(), endDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dp.getDatePicker().setMaxDate(maxDate.getTime());
            dp.show();
        }
    }

    DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            // monthOfYear is zero-based, matching Calendar. Hour and minute become zero, but
            // seconds and milliseconds keep their values from the moment of picking.
            cal.set(year, monthOfYear, dayOfMonth, 0, 0);
            startDate = cal.getTime();
            startDateBtn.setText(dateFormatter.format(startDate));
        }
    };

    DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, dayOfMonth, 0, 0);
            endDate = cal.getTime();
            endDateBtn.setText(dateFormatter.format(endDate));
        }
    };

    @Override
    protected void getData()
    {
        // Detaches the adapter while its rows are removed. processResponse attaches it again once
        // the request finishes.
        if(reservations != null)
        {
            list.setAdapter(null);
            if(adapter.getItems() != null)
                adapter.removeAll();
        }

        // A visitor who is not logged in is sent to the login screen, which replaces this one
        // without a back-stack entry.
        if(Utils.isMemberLogin(getActivity()))
        {

            ReservationsAPI api = new ReservationsAPI(getActivity());

            DefaultHttpCallback callback = new DefaultHttpCallback()
            {

                @Override
                public void onSuccess(ModelResult result)
                {
                    // If the result holds no ReservationResult, updateUi is skipped, but
                    // processResponse still restores the controls.
                    ReservationResult resList = (ReservationResult) result.getObj();
                    if(resList != null)
                    {
                        reservations = resList.getReservations();
                        // Records whether a list actually arrived, separately from whether it is
                        // empty.
                        dataGetted = reservations != null;
                        boolean uiOpensTarget = "trackNCare".equals(target) || "concierge".equals(target)
                                || "itineraryConcierge".equals(target) || "book-services".equals(target); // updateUi opens these itself
                        if(reservations != null && reservations.size() == 1 && !uiOpensTarget) // a single reservation is opened directly
                            adapter.itemClicked(reservations.get(0));
                        updateUi();
                    }
                    processResponse();
                }

                @Override
                public void onFailure(int statusCode, String errorMsg)
                {
                    // updateUi runs with whatever reservations already holds. When that is
                    // nothing, it ends with the no-reservations message.
                    updateUi();
                    processResponse();
                }

            };

            // The date and lookup controls stay hidden while the request is in flight.
            // processResponse shows them again on both success and failure.
            startDateBtn.setVisibility(View.GONE);
            endDateBtn.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.GONE);
            dateDivider.setVisibility(View.GONE);
            reservationLookupButtonContainer.setVisibility(View.GONE);

            // Sends the stored member token and both dates in MM/dd/yyyy. The progress dialog
            // opened just after is closed by processResponse.
            api.reservationList(Utils.getToken(getActivity()),
                    dateFormatter.format(startDate),
                    dateFormatter.format(endDate),
                    callback);
            Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
        }
        else
        {
            ((MainActivity) getActivity()).startFragmentWithoutAddToStack(new LoginFragment(), "Login", null);
        }
    }

    @Override
    protected void updateUi()
    {
        // An empty list lets the filters and the final emptiness check run without null checks.
        if(reservations == null)
            reservations = new ArrayList<ReservationDetail>();
        List<ReservationDetail> items = new ArrayList<ReservationDetail>();
        // Service targets keep only reservations whose status equals, ignoring case, the name of
        // the InHouse or Reservation status.
        if(target != null && (target.equals("trackNCare") || target.equals("concierge") || target.equals("itineraryConcierge")))
        {
            for(ReservationDetail r : reservations)
            {
                if(r.getReservationStatus().equalsIgnoreCase(Reservation.ReservationStatus.InHouse.toString()) ||
                        r.getReservationStatus().equalsIgnoreCase(Reservation.ReservationStatus.Reservation.toString()))
                {
                    items.add(r);
                }
            }

            // Exactly one match saves its last name and confirmation number, then opens the
            // service screen for the target. The adapter below is still filled with that single
            // row.
            if(items.size() == 1)
            {
                saveReservation(items.get(0).getLastName(), items.get(0).getConfirmationNumber());
                if(target.equals("trackNCare"))
                    ((MainActivity)getActivity()).startFragment(TracNCareFragment.newInstance(), "TrackNCare", null, null, null);
                else if(target.equals("concierge"))
                    ((MainActivity)getActivity()).startFragment(ConciergeFragment.newInstance(), "Concierge", null, null, null);
                else if (target.equals("itineraryConcierge")) {
                    ((MainActivity)getActivity()).startFragment(ItineraryConciergeFragment.newInstance(), "Concierge", null, null, null);
                }
            }
        }
        else if(target != null && target.equals("book-services"))
        {
            // Only reservations with a non-empty book-services link can lead to the booking page.
            for(ReservationDetail r : reservations)
            {
                if(!StringUtils.isEmpty(r.getBookServicesLink()))
                {
                    items.add(r);
                }
            }
            if(items.size() == 1)
            {
                // With one eligible reservation, its link is opened in a custom page screen after
                // its identifiers are saved.
                saveReservation(items.get(0).getLastName(), items.get(0).getConfirmationNumber());
                ((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(-1, items.get(0).getBookServicesLink()), "Custom-From Link", null, null, null);
            }
        }
        else
        {
            // Any other target shows every reservation. The adapter receives the same list object.
            items = reservations;
        }
        // Rows are added before the target is set on the adapter, then the view is refreshed. An
        // empty result shows the prompt instead.
        if(items != null && !items.isEmpty())
        {
            adapter.addItems(items);
            adapter.setTarget(target);
            adapter.notifyDataSetChanged();
        }
        else
        {
            noReservations.setVisibility(View.VISIBLE);
            noReservations.setText(R.string.prompt_no_reservations);
        }
    }

    @Override
    public String getScreenName()
    {
        return Tag;
    }

    /**
     * Writes to the activity's private preferences under "lastName" and "confirmationNumber".
     * commit is synchronous, so the values are stored before the next screen is started.
     */
    private void saveReservation(String last, String number)
    {
        SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("lastName", last);
        editor.putString("confirmationNumber", number);
        editor.commit();
    }

    /**
     * Runs after both success and failure, so the progress dialog always closes and the controls
     * come back.
     */
    private void processResponse(){
        Progresser.close();
        startDateBtn.setVisibility(View.VISIBLE);
        endDateBtn.setVisibility(View.VISIBLE);
        refreshBtn.setVisibility(View.VISIBLE);
        dateDivider.setVisibility(View.VISIBLE);
        reservationLookupButtonContainer.setVisibility(View.VISIBLE);
        list.setAdapter(adapter);
        // With no reservations in a digital-key flow, it navigates through the shared MainActivity
        // instance using a menu item whose link target is the digital key path.
        if((reservations== null || reservations.size()==0) && isDigitalKey){
            MenuItem menuItem = new MenuItem();
            menuItem.setLinkTarget("/digitalKey");
            MainActivity.mainActivityInstance.navigate(menuItem);        }

    }
}
