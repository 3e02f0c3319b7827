/*
 * Offers three buttons, and each opens a page from one of the current reservation's TracNcare
 * links. onCreateView applies screen settings and the title bar, inflates the layout, and adds a
 * ManagingReservationFragment child for the trackNCare target when its container is empty. It then
 * styles the buttons. getData fetches the reservation matching the saved lookup into
 * reservationDetail and calls updateUi. onClick does nothing until that detail exists, then maps
 * the tapped button to one link and starts a CustomPageLinkFragment for it.
 */
package com.seltetor.fragments.concierge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.reservations.ManagingReservationFragment;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

public class TracNCareFragment extends BaseFragment implements View.OnClickListener {
    public static final String Tag="TrackNCare";

    /**
     * Null until retrieval succeeds; while null, taps on all three buttons are ignored.
     */
    private ReservationDetail reservationDetail;

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment TracNCare.
     */
    public static TracNCareFragment newInstance() {
        TracNCareFragment fragment = new TracNCareFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    public TracNCareFragment() {
        // Required empty public constructor
    }

    @Override
    public String getScreenName() {
        // Returns a literal name rather than Tag, matching the screen key passed to
        // applyScreenSettings and setTitleBar.
        return "TracNCareFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity mainActivity = (MainActivity)getActivity();
        RelativeLayout mainLayout = mainActivity.getMainLayout();

        // Only the transparent-tiles flag of the returned config is used, further down.
        ScreenConfig screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "TracNCareFragment");
        mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "","TracNCareFragment", null);

        View view = inflater.inflate(R.layout.f_trac_n_care, container, false);

        ManagingReservationFragment fragment = new ManagingReservationFragment();
        Bundle args = new Bundle();
        args.putString("reservationTargetParameter", "trackNCare");
        fragment.setArguments(args);
        // Adds the child only when the container holds nothing, so a child kept from an earlier
        // view is not duplicated.
        if (getChildFragmentManager().findFragmentById(R.id.managing_reservation_container) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.managing_reservation_container, fragment, fragment.getTag()).commit();
        }

        // All three buttons share this fragment as their listener; onClick tells them apart by
        // view id.
        view.findViewById(R.id.fix_it_button).setOnClickListener(this);
        view.findViewById(R.id.fix_it_button).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        view.findViewById(R.id.request_it_button).setOnClickListener(this);
        view.findViewById(R.id.request_it_button).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        view.findViewById(R.id.say_it_button).setOnClickListener(this);
        view.findViewById(R.id.say_it_button).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        // Each setAlpha acts on the drawable installed by setBackgroundColor above, so these calls
        // must follow the color assignments; one opacity value from the host activity is applied
        // to all three.
        if (screenConfig.getHasTransparentTiles()) {
            int transparentTilesOpacity = mainActivity.getTransparentTilesOpacity();
            view.findViewById(R.id.fix_it_button).getBackground().setAlpha(transparentTilesOpacity);
            view.findViewById(R.id.request_it_button).getBackground().setAlpha(transparentTilesOpacity);
            view.findViewById(R.id.say_it_button).getBackground().setAlpha(transparentTilesOpacity);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitleBar(true, true, "", SingleAppConfig.getInstance().getHotelName(), "TracNCareFragment", null);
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
        // Looks up the saved last name and confirmation number and requests the full reservation;
        // the progress dialog is closed in the success callback.
        ReservationLookupData reservationLookupData = Utils.GetExistingReservationLookup(getActivity());
        Utils.getSharePersistent(getActivity(),"registration_id");
        ReservationsAPI reservationsAPI = new ReservationsAPI(getActivity());
        reservationsAPI.reservationRetrieval(reservationLookupData.getLastName(), reservationLookupData.getConfirmationNumber(),
                "", new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult result) {
                        reservationDetail = (ReservationDetail)result.getObj();
                        // dataGetted reflects whether a reservation came back; updateUi is called
                        // either way.
                        dataGetted=(reservationDetail!=null);
                        updateUi();
                        Progresser.close();
                    }
                });
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));

    }

    @Override
    public void onClick(View v) {
        // Fix it opens the guest corrective link, request it the guest service link, and say it
        // the guest remark link, each through CustomPageLinkFragment under the same Custom-From
        // Link tag; any other id does nothing.
        if (reservationDetail != null) {
            if (v.getId() == R.id.fix_it_button) {
                ((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(-1, reservationDetail.getTracNcareLinks().getGuestCorrective()), "Custom-From Link", null, null, null);
            }else if(v.getId() == R.id.request_it_button){
                ((MainActivity)getActivity()).startFragment(new CustomPageLinkFragment(-1, reservationDetail.getTracNcareLinks().getGuestService()), "Custom-From Link", null, null, null);
            }else if(v.getId() == R.id.say_it_button){
                ((MainActivity)getActivity()).startFragment(new CustomPageLinkFragment(-1, reservationDetail.getTracNcareLinks().getGuestRemark()), "Custom-From Link", null, null, null);
            }
        }
    }
}
