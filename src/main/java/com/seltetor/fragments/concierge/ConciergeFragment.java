/*
 * Screen where a guest types a concierge request for their current reservation and sends it as an
 * email. onCreateView builds and styles the form from shared app config, and getData fetches the
 * stored reservation; when that fetch returns, updateUi puts a reservation-management child
 * fragment into the layout. The continue button runs sendEmail, which needs both the fetched
 * reservation detail and non-blank text. It posts the email request and, on success, shows the
 * server's message and then returns to the home screen. Each request opens a progress dialog right
 * after it is issued, and its success callback closes it.
 */
package com.seltetor.fragments.concierge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.reservations.ManagingReservationFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.models.EmailParameters;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.EmailApi;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

public class ConciergeFragment extends BaseFragment implements View.OnClickListener {
    public static final String Tag="Concierge";
    /**
     * Set only by getData's callback and null until then; onClick and sendEmail both return early
     * while it is null, so the button does nothing before the reservation has loaded.
     */
    private ReservationDetail reservationDetail;
    private EditText conciergeRequestContent;
    private MainActivity mainActivity;
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;
    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ConciergeFragment.
     */
    public static ConciergeFragment newInstance() {
        // The bundle stays empty; updateUi builds its own arguments for the child fragment.
        ConciergeFragment fragment = new ConciergeFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    public ConciergeFragment() {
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
        mainActivity = (MainActivity)getActivity();
        mainLayout = mainActivity.getMainLayout();

        // The returned config decides below whether the continue button gets the shared tile
        // opacity.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "ConciergeFragment");
        mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "","ConciergeFragment", null);

        View view = inflater.inflate(R.layout.f_concierge, container, false);

        TextView first_text = (TextView) view.findViewById(R.id.concierge_text_1);
        first_text.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        TextView cphone_email = (TextView) view.findViewById(R.id.concierge_phone_email);
        cphone_email.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        view.findViewById(R.id.continue_button).setOnClickListener(this);
        view.findViewById(R.id.continue_button).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        // Drawable.setAlpha takes 0 to 255, so the activity's opacity value is applied directly as
        // the button background's alpha.
        if (screenConfig.getHasTransparentTiles()) {
            int transparentTilesOpacity = mainActivity.getTransparentTilesOpacity();
            view.findViewById(R.id.continue_button).getBackground().setAlpha(transparentTilesOpacity);
        }
        conciergeRequestContent = (EditText)view.findViewById(R.id.concierge_request_content);
        return view;
    }

    @Override
    public void onResume() {
        // The title bar is set again here with the hotel name passed as the fourth argument and
        // the third left empty, the reverse of the order used in onCreateView.
        super.onResume();
        ((MainActivity) getActivity()).setTitleBar(true, true, "", SingleAppConfig.getInstance().getHotelName(), "ConciergeFragment", null);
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
        // The stored lookup supplies the last name and confirmation number for the retrieval; the
        // third argument is passed empty.
        ReservationLookupData reservationLookupData = Utils.GetExistingReservationLookup(getActivity());
        Utils.getSharePersistent(getActivity(),"registration_id");
        ReservationsAPI reservationsAPI = new ReservationsAPI(getActivity());
        reservationsAPI.reservationRetrieval(reservationLookupData.getLastName(), reservationLookupData.getConfirmationNumber(),
                "", new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult result) {
                        reservationDetail = (ReservationDetail)result.getObj();
                        // Records whether a detail actually arrived, so a null result counts as
                        // not loaded.
                        dataGetted=(reservationDetail!=null);
                        // The response can arrive after the fragment is detached, and updateUi
                        // needs the child fragment manager, so the UI is only touched while the
                        // fragment is added; the dialog is closed either way.
                        if (isAdded()) updateUi();
                        Progresser.close();
                    }
                });
        // Shown after the call is issued and closed in onSuccess.
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
    }

    @Override
    public void onClick(View v) {
        if (reservationDetail == null) return;
        sendEmail();
    }

    private void sendEmail(){
        if (reservationDetail == null) return;

        // Trimming rejects whitespace-only input such as "   ", but the text sent below is the
        // untrimmed original.
        if (conciergeRequestContent.getText().toString().trim().length() == 0) {
            Prompt.showDialog(getActivity(), getString(R.string.prompt_info), getString(R.string.concierge_please_enter_a_request));
            return;
        }

        EmailParameters requestModel = new EmailParameters();
        requestModel.setEmailType("ConciergeRequest");
        requestModel.setDataToSend(conciergeRequestContent.getText().toString());
        // The name and confirmation number come from the fetched reservation detail, not from the
        // stored lookup.
        requestModel.setConfirmationNumber(reservationDetail.getConfirmationNumber());
        requestModel.setLastName(reservationDetail.getLastName());
        requestModel.setFirstName(reservationDetail.getFirstName());

        EmailApi api = new EmailApi(getActivity());
        api.sendEmail(requestModel, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                Progresser.close();
                // The result is cast to the email response, and its message is shown; dismissing
                // that dialog starts HomeFragment with the "START" mode.
                EmailApi.EmailResponse response = (EmailApi.EmailResponse)result.getObj();
                Prompt.showDialog(getActivity(), getString(R.string.prompt_info), response.getMessage(),  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).startFragment(new HomeFragment(), "Home", null, null, "START");
                    }
                });
            }
        });
        // Same pattern as getData: the progress dialog opens after the request is issued and
        // closes in the success callback.
        Progresser.show(getActivity(), getString(R.string.sending_request));
    }


    @Override
    protected void updateUi() {
        // The child is told it is showing the concierge target through the
        // reservationTargetParameter argument.
        ManagingReservationFragment fragment = new ManagingReservationFragment();
        Bundle args = new Bundle();
        args.putString("reservationTargetParameter", "concierge");
        // The label is only passed when it is non-null and non-empty; for null or "" the
        // changeButtonLabel key is simply absent from the bundle.
        if (reservationDetail != null && reservationDetail.getChangeReservationButtonLabel() != null && reservationDetail.getChangeReservationButtonLabel().length()>0) {
            args.putString("changeButtonLabel", reservationDetail.getChangeReservationButtonLabel());
        }
        fragment.setArguments(args);
        // replace swaps out any child already in the container, so repeated updateUi calls leave a
        // single child; getTag on this new fragment is still null, so it is added untagged.
        getChildFragmentManager().beginTransaction().replace(R.id.managing_reservation_container, fragment, fragment.getTag()).commit();
    }
}
