/*
 * Sends a concierge request that bundles the guest's saved itinerary with optional typed comments.
 * onCreateView inflates the form and adds a ManagingReservationFragment child for the concierge
 * target only if its container is still empty. getData fetches the saved reservation into
 * reservationDetail, and clicks on the continue button are ignored until that succeeds. sendEmail
 * then loads the itinerary from ItineraryListManager and turns each item into an EmailContent
 * stamped with its day's date. It attaches the typed text and the reservation identity, posts it
 * through EmailApi, and on success opens the itinerary builder.
 */
package com.seltetor.fragments.concierge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.plan.ItineraryBuilderFragment;
import com.seltetor.fragments.reservations.ManagingReservationFragment;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.EmailContent;
import com.seltetor.models.EmailParameters;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.EmailApi;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ItineraryConciergeFragment extends BaseFragment implements View.OnClickListener {
    public static final String Tag="Concierge";
    /**
     * Null until the retrieval callback succeeds; it gates onClick and sendEmail and supplies the
     * confirmation number and last name for the email.
     */
    private ReservationDetail reservationDetail;
    private EditText conciergeRequestContent;
    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ItineraryConciergeFragment.
     */
    public static ItineraryConciergeFragment newInstance() {
        ItineraryConciergeFragment fragment = new ItineraryConciergeFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    public ItineraryConciergeFragment() {
        // Required empty public constructor
    }

    @Override
    public String getScreenName() {
        return Tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_itinerary_concierge, container, false);

        TextView conciergeContent = (TextView) view.findViewById(R.id.itin_concierge_additional_comments);
        conciergeContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        TextView conciergeContent2 = (TextView) view.findViewById(R.id.itin_concierge_phone_email);
        conciergeContent2.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        // The child fragment manager can keep its fragments when the view is rebuilt, so the
        // container check stops a second ManagingReservationFragment being added over a retained
        // one.
        ManagingReservationFragment fragment = new ManagingReservationFragment();
        Bundle args = new Bundle();
        args.putString("reservationTargetParameter", "concierge");
        fragment.setArguments(args);
        if (getChildFragmentManager().findFragmentById(R.id.managing_reservation_container) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.managing_reservation_container, fragment, fragment.getTag()).commit();
        }

        view.findViewById(R.id.continue_button).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        view.findViewById(R.id.continue_button).setOnClickListener(this);
        // Kept so sendEmail can read the typed comments at send time.
        conciergeRequestContent = (EditText)view.findViewById(R.id.concierge_request_content);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitleBar(true, true, "", SingleAppConfig.getInstance().getHotelName(), "ItineraryConciergeFragment", null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void getData() {
        // Fetches the reservation matching the saved last name and confirmation number; the
        // progress dialog opened after issuing the call is closed in the success callback once
        // updateUi has run.
        ReservationLookupData reservationLookupData = Utils.GetExistingReservationLookup(getActivity());
        Utils.getSharePersistent(getActivity(),"registration_id");
        ReservationsAPI reservationsAPI = new ReservationsAPI(getActivity());
        reservationsAPI.reservationRetrieval(reservationLookupData.getLastName(), reservationLookupData.getConfirmationNumber(),
                "", new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult result) {
                        reservationDetail = (ReservationDetail)result.getObj();
                        // dataGetted is true only when a non-null ReservationDetail was returned.
                        dataGetted=(reservationDetail!=null);
                        updateUi();
                        Progresser.close();
                    }
                });
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
    }

    @Override
    public void onClick(View v) {
        if (reservationDetail == null) return;
        sendEmail();
    }

    private void sendEmail(){
        if (reservationDetail == null) return;

        // Reloads the shared manager's data with this activity before its day-keyed item map is
        // read.
        ItineraryListManager itineraryListManager = ItineraryListManager.getManager();
        itineraryListManager.loadData(getActivity());
        Map<String, List<ItineraryItem>> lists = itineraryListManager.getItineraryItems();
        List<EmailContent> emailContents = new ArrayList<EmailContent>();
        // Each map key is a day label parsed with the pattern EEE / MMM dd, yyyy, and every item
        // under it becomes one EmailContent with its name and that Date; a day holding three items
        // yields three entries sharing one Date, in the map's own iteration order.
        for (Map.Entry<String, List<ItineraryItem>> entry : lists.entrySet()) {
            Date date = DateUtils.getDateFromString(entry.getKey(), "EEE / MMM dd, yyyy");
            List<ItineraryItem> list = entry.getValue();
            for (ItineraryItem itemItem : list) {
                EmailContent content = new EmailContent(itemItem.getName(), date);
                emailContents.add(content);
            }
        }

        // No emptiness check is made on the typed text, so an empty comment still sends the
        // itinerary list; the guest is identified by confirmation number and last name only.
        EmailParameters requestModel = new EmailParameters();
        requestModel.setEmailType("ConciergeRequest");
        requestModel.setDataToSend(conciergeRequestContent.getText().toString());
        requestModel.setConfirmationNumber(reservationDetail.getConfirmationNumber());
        requestModel.setLastName(reservationDetail.getLastName());
        requestModel.setEmailContents(emailContents);

        EmailApi api = new EmailApi(getActivity());
        api.sendEmail(requestModel, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                // On success the progress dialog is closed and the itinerary builder is opened
                // directly; the response object is not read.
                Progresser.close();
                ((MainActivity)getActivity()).
                        startFragment(new ItineraryBuilderFragment(),
                                "Plan-Itinerary Builder", null, null, null);
            }
        });
        // Shown after the send call is issued and closed in its success callback.
        Progresser.show(getActivity(), getString(R.string.sending_request));

    }
}
