/*
 * Shows one reservation's details and runs the actions a guest can take on it. getData either
 * takes a ReservationDetail from the fragment arguments or fetches one through ReservationsAPI by
 * last name and confirmation number; both paths end in updateUi, which formats the amounts, fills
 * the labels, shows or hides each button and adds the user-defined field rows. Button taps reach
 * onClick, which opens demo screens, a map or in-app link, a PDF folio, the digital-key flow in
 * goToDigitalKeys, or a CustomPageLinkFragment. That page fragment is added hidden by
 * loadWebViewFragmentInBackground and shown by the observer registered in onCreateView once the
 * activity-scoped WebViewModel reports YES. The webViewFragment field is the state these three
 * share: it holds the page most recently requested and is cleared once shown.
 */
package com.seltetor.fragments.reservations;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.demo.DemoCheckInFragment;
import com.seltetor.fragments.demo.DemoCheckOutFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyDisclaimerFragment;
import com.seltetor.fragments.digitalKey.DigitalKeySuccessFragment;
import com.seltetor.fragments.folio.FolioChargesListFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.ShouldPerformDelayedTransition;
import com.seltetor.models.WebViewModel;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.FileUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the single click listener for the eight action views wired in findViews, and supplies
 * the getData and updateUi hooks that ReservationBaseFragment declares.
 */
public class ReservationDetailFragment extends ReservationBaseFragment implements View.OnClickListener {

    /**
     * Returned by getScreenName as this screen's identifier.
     */
    public static final String Tag = "Reservation-Detail";
    private MainActivity mainActivity;
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;
    /**
     * Stays null until getData resolves it from the arguments or from the server; onClick and
     * updateUi both return early while it is null.
     */
    private ReservationDetail detail;
    private TextView guestName;
    private TextView number;
    private TextView arrival;
    private TextView depature;
    private TextView days;
    private TextView accomodations;
    private TextView accomodationsUnit;
    private TextView totalPrice;
    private TextView deposit;
    private TextView totalBalanceDue;
    /**
     * Heading labels of the detail tiles; updateUi replaces the text of view8 and view9 with the
     * deposit and balance headings when the reservation supplies them.
     */
    private TextView view1;
    private TextView view2;
    private TextView view3;
    private TextView view4;
    private TextView view5;
    private TextView view6;
    private TextView view7;
    private TextView view8;
    private TextView view9;
    private TextView view10;
    private TextView doorKeyCode;
    private LinearLayout doorKeyCodeContainer;

    private LinearLayout layout1;
    private LinearLayout layout2;
    private LinearLayout layout3;
    private LinearLayout layout4;
    private LinearLayout layout5;
    private LinearLayout layout6;
    /**
     * layout7, layout8 and layout9 are the money tiles that updateUi hides together as a group.
     */
    private RelativeLayout layout7;
    private RelativeLayout layout8;
    private LinearLayout layout9;

    private LinearLayout adultsLayout;
    private LinearLayout childrenLayout;
    private LinearLayout othersLayout;

    private LinearLayout roomAddressContainer;
    private TextView roomAddressHeading;
    private TextView roomAddress;

    private TextView adultsHeading;
    private TextView childrenHeading;
    private TextView othersHeading;

    private TextView adults;
    private TextView children;
    private TextView others;
    private View checkin;
    private View modify;
    private View delete;
    private View checkout;
    private View folioCharges;
    private View digitalKeys;
    private View bookService;
    private TextView bookServiceText;
    private View virtualTour;
    private TextView virtualTourText;
    /**
     * Only ever set to true, in updateUi, when the app config, the reservation or an embedded
     * folio asks for the folio button.
     */
    boolean showFolioCharges = false;

    /**
     * Set by updateUi when a room address is shown; onClick then makes the virtual tour button
     * open a map instead of the tour link.
     */
    boolean hasRoomAddress = false;

    /**
     * Parent for the inflated user-defined field rows; updateUi tags each row so it can remove
     * them before adding the next set.
     */
    private ViewGroup reservationDetailsFields;

    /**
     * Set by getDataRefresh to force getData to fetch from the server even when the arguments
     * already hold a detail.
     */
    boolean refresh = false;
    /**
     * Fallback lookup keys, used only when the arguments carry no confirmation number; getData
     * clears them after use.
     */
    String refreshLastName = "";
    String refreshConfirmationNumber = "";

    /**
     * Authority passed to FileProvider.getUriForFile; it has to match a provider declared in the
     * app manifest, otherwise that call throws IllegalArgumentException.
     */
    static final String FILE_SAVE_AUTHORITY= "com.example.clubapp.files.fileprovider";

    /**
     * Shared by onClick, loadWebViewFragmentInBackground and the loaded-page observer to add a
     * page hidden and reveal it later.
     */
    FragmentTransaction webViewFragmentTransaction = null;
    CustomPageLinkFragment webViewFragment = null;
    WebViewModel webViewModel = null;
    FragmentManager fm = null;
    Observer<ShouldPerformDelayedTransition> webViewLoadedObserver = null;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created; the empty callback means the answer is ignored and check-in carries
     * on either way.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout is built standalone and the fragment manager
        // attaches it to the container.
        View m = inflater.inflate(R.layout.f_reservation_detail, null);
        mainActivity = (MainActivity) getActivity();
        mainLayout = mainActivity.getMainLayout();
        // screenConfig must be assigned here, before findViews runs, because findViews reads
        // getHasTransparentTiles from it.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "ReservationDetailFragment");
        mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(),
                "",  "ReservationDetailFragment", null);

         // Scoped to the activity so the CustomPageLinkFragment and this fragment see the same
         // loaded flag.
         webViewModel = new ViewModelProvider(MainActivity.mainActivityInstance).get(WebViewModel.class);
        fm = MainActivity.mainActivityInstance.getSupportFragmentManager();

        // Show the preloaded web view fragment once its page has finished loading
        webViewLoadedObserver = shouldPerformDelayedTransition -> {
            // Reads the LiveData's current value rather than the lambda argument; only YES
            // triggers showing the hidden page.
            if(webViewModel.getWebViewLoaded().getValue() == ShouldPerformDelayedTransition.YES) {
                if(webViewFragment != null) {
                    // Shows the fragment that loadWebViewFragmentInBackground added hidden, so the
                    // user only sees the page once it has finished loading.
                    webViewFragmentTransaction = fm.beginTransaction();
                    webViewFragmentTransaction.show(webViewFragment);
                    webViewFragmentTransaction.commit();
                    // Clearing the field and resetting the flag to NO keeps a later YES from
                    // showing the same fragment again.
                    webViewFragment = null;
                    webViewModel.getWebViewLoaded().setValue(ShouldPerformDelayedTransition.NO);
                }
            }
        };
        // Observed against the fragment's lifecycle, so deliveries stop once this fragment is
        // destroyed.
        webViewModel.getWebViewLoaded().observe(this, webViewLoadedObserver);

        // Runs after screenConfig is set, since the transparency step at the end of findViews
        // depends on it.
        findViews(m);
        return m;
    }

    /**
     * Looks up every view once and stores it in a field, colours backgrounds and text from
     * SingleAppConfig colour keys, and registers this fragment as the click listener on the eight
     * action buttons.
     */
    private void findViews(View parent) {

        reservationDetailsFields = parent.findViewById(R.id.reservation_details_fields);
        checkin = parent.findViewById(R.id.check_in);
        checkin.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("common_button_background"));
        checkin.setOnClickListener(this);
        modify = parent.findViewById(R.id.modify);
        modify.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("common_button_background"));
        modify.setOnClickListener(this);

        delete = parent.findViewById(R.id.delete_button);
        delete.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("common_button_background"));
        delete.setOnClickListener(this);

        checkout = parent.findViewById(R.id.check_out_button);
        checkout.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("common_button_background"));
        checkout.setOnClickListener(this);

        bookService = parent.findViewById(R.id.book_service_button);
        bookService.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("common_button_background"));
        bookService.setOnClickListener(this);
        // The label child is kept so updateUi can replace the button text with a server-supplied
        // label.
        bookServiceText = bookService.findViewById(R.id.book_service_button_text);

        virtualTour = parent.findViewById(R.id.virtual_tour_button);
        virtualTour.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("common_button_background"));
        virtualTour.setOnClickListener(this);
        virtualTourText = virtualTour.findViewById(R.id.virtual_tour_button_text);

        folioCharges = parent.findViewById(R.id.folio_charges_button);
        folioCharges.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("common_button_background"));
        folioCharges.setOnClickListener(this);

        digitalKeys = parent.findViewById(R.id.digital_keys_button);
        digitalKeys.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("common_button_background"));
        digitalKeys.setOnClickListener(this);

        guestName = parent.findViewById(R.id.guest_name);
        guestName.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        number = parent.findViewById(R.id.confirmation_number);
        number.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        arrival = parent.findViewById(R.id.arrival);
        arrival.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        depature = parent.findViewById(R.id.departure);
        depature.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        days = parent.findViewById(R.id.days);
        days.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        accomodations = parent.findViewById(R.id.accommodations);
        accomodations.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));
        accomodationsUnit = parent.findViewById(R.id.accommodationsUnit);
        accomodationsUnit.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        totalPrice = parent.findViewById(R.id.total_price);
        totalPrice.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        deposit = parent.findViewById(R.id.deposit);
        deposit.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        totalBalanceDue = parent.findViewById(R.id.total_balance_due);
        totalBalanceDue.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        adults= parent.findViewById(R.id.adults);
        adults.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));
        children= parent.findViewById(R.id.children);
        children.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));
        others= parent.findViewById(R.id.others);
        others.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        doorKeyCode = parent.findViewById(R.id.door_key_code);
        doorKeyCode.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));

        doorKeyCodeContainer = parent.findViewById(R.id.door_key_code_container);
        doorKeyCodeContainer.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));

        view1 = parent.findViewById(R.id.reservation_detail_view_1);
        view1.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        view2 = parent.findViewById(R.id.reservation_detail_view_2);
        view2.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        view3 = parent.findViewById(R.id.reservation_detail_view_3);
        view3.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        view4 = parent.findViewById(R.id.reservation_detail_view_4);
        view4.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        view5 = parent.findViewById(R.id.reservation_detail_view_5);
        view5.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        view6 = parent.findViewById(R.id.reservation_detail_view_6);
        view6.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        view7 = parent.findViewById(R.id.reservation_detail_view_7);
        view7.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        view8 = parent.findViewById(R.id.reservation_detail_view_8);
        view8.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        view9 = parent.findViewById(R.id.reservation_detail_view_9);
        view9.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        view10 = parent.findViewById(R.id.reservation_detail_view_10);
        view10.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));

        adultsHeading = parent.findViewById(R.id.adults_heading);
        adultsHeading.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        childrenHeading= parent.findViewById(R.id.children_heading);
        childrenHeading.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        othersHeading= parent.findViewById(R.id.others_heading);
        othersHeading.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));

        layout1 = parent.findViewById(R.id.layout1);
        layout1.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        layout2 = parent.findViewById(R.id.layout2);
        layout2.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        layout3 = parent.findViewById(R.id.layout3);
        layout3.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        layout4 = parent.findViewById(R.id.layout4);
        layout4.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        layout5 = parent.findViewById(R.id.layout5);
        layout5.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        layout6 = parent.findViewById(R.id.layout6);
        layout6.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        layout7 = parent.findViewById(R.id.layout7);
        layout7.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        layout8 = parent.findViewById(R.id.layout8);
        layout8.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        layout9 = parent.findViewById(R.id.layout9);
        layout9.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));

        adultsLayout = parent.findViewById(R.id.adults_layout);
        adultsLayout.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        childrenLayout = parent.findViewById(R.id.children_layout);
        childrenLayout.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        othersLayout= parent.findViewById(R.id.others_layout);
        othersLayout.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));

        roomAddressContainer = parent.findViewById(R.id.room_address_container);
        roomAddressContainer.setBackgroundColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_background"));
        roomAddressHeading = parent.findViewById(R.id.room_address_heading);
        roomAddressHeading.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_heading"));
        roomAddress = parent.findViewById(R.id.room_address);
        roomAddress.setTextColor(SingleAppConfig.getInstance()
                .colorForKey("reservation_block_label_text"));



        // setBackgroundColor has just given each button a colour background, so lowering that
        // drawable's alpha (0 to 255) makes the tile see-through over the screen background.
        if(screenConfig.getHasTransparentTiles()) {
            int transparentTilesOpacity = mainActivity.getTransparentTilesOpacity();
            checkin.getBackground().setAlpha(transparentTilesOpacity);
            checkout.getBackground().setAlpha(transparentTilesOpacity);
            modify.getBackground().setAlpha(transparentTilesOpacity);
            delete.getBackground().setAlpha(transparentTilesOpacity);
            bookService.getBackground().setAlpha(transparentTilesOpacity);
            folioCharges.getBackground().setAlpha(transparentTilesOpacity);
            digitalKeys.getBackground().setAlpha(transparentTilesOpacity);
            virtualTour.getBackground().setAlpha(transparentTilesOpacity);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until a reservation has been loaded.
        if (detail==null)
            return;
        // Filled only by the modify and cancel cases, which pass the prepared script to the page
        // fragment.
        Bundle args = new Bundle();
        switch (v.getId()) {
            case R.id.book_service_button:
                // Each web-page action creates a CustomPageLinkFragment for its link and hands it
                // to the background loader; the observer reveals it later.
                webViewFragment = new CustomPageLinkFragment(7, detail.getBookServicesLink());
                loadWebViewFragmentInBackground();
                break;
            case R.id.virtual_tour_button:
                // With a room address shown, the button opens a maps app. For example, unit parts
                // "1 Main St", "Springfield", "IL", "62701" become the query "1 Main
                // St,Springfield,IL,62701", which Uri.encode escapes into a geo URI.
                if (hasRoomAddress) {
                    String address = detail.getUnit().getAddress1() + "," + detail.getUnit().getCity() + ","
                            + detail.getUnit().getState() + "," + detail.getUnit().getZipCode();
                    // Locale.ENGLISH keeps the format call locale-independent; the 0,0 coordinates
                    // let the q parameter drive the search.
                    Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%s", Uri.encode(address)));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    MainActivity.mainActivityInstance.startActivity(mapIntent);
                }
                else {
                    // Without an address, the tour link is opened through the activity's menu
                    // navigation, using the button's current text as the label.
                    MenuItem menuItem = new MenuItem();
                    menuItem.setLabel(virtualTourText.getText().toString());
                    menuItem.setLinkTarget(detail.getVirtualTourLink());
                    MainActivity.mainActivityInstance.navigate(menuItem);
                }
                break;
            case R.id.check_in:
                // The permission request is asynchronous: the dialog appears while check-in
                // carries on below without waiting for the result.
                if(detail.getCheckInCameraPermission()) {
                    boolean cameraPermission = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ;
                    if(!cameraPermission)
                        requestPermissionLauncher.launch(Manifest.permission.CAMERA);
                }
                // Demo reservation number opens the built-in demo check-in
                if (detail.getConfirmationNumber() != null && detail.getConfirmationNumber().equalsIgnoreCase("1111122222")) {
                    // The demo screen gets the already-loaded detail through its arguments rather
                    // than fetching it.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("detail", detail);
                    mainActivity.startFragment(new DemoCheckInFragment(), "Check-In", null, bundle,null);
                }
                else {
                    // The progress dialog covers the wait while the hidden check-in page loads.
                    Progresser.show(getActivity(), getString(R.string.prompt_loading_page));
                    webViewFragment = new CustomPageLinkFragment(3, detail.getExpressCheckInLink());
                    loadWebViewFragmentInBackground();
                }
                break;
            case R.id.check_out_button:
                // The same fixed confirmation number as check-in routes checkout to the demo
                // screen.
                if (detail.getConfirmationNumber() != null && detail.getConfirmationNumber().equalsIgnoreCase("1111122222")) {
                    mainActivity.startFragment(new DemoCheckOutFragment(), "Check Out", null,null,null);
                }
                else {
                    webViewFragment = new CustomPageLinkFragment(6, detail.getCheckOutLink());
                    loadWebViewFragmentInBackground();
                }
                break;
            case R.id.modify:
                {
                    // Placeholders in the script are filled from the reservation. For example,
                    // "lookup('{confirmationNumber}','{lastName}')" with confirmation "AB12" and
                    // last name "Lee" becomes "lookup('AB12','Lee')".
                    String scriptToExecute = detail.getModifyReservationScript();
                    if(scriptToExecute != null && scriptToExecute.length() > 0) {
                        scriptToExecute = scriptToExecute.replace("{confirmationNumber}",  detail.getConfirmationNumber());
                        scriptToExecute = scriptToExecute.replace("{lastName}",  detail.getLastName());
                    }
                    // The script is put into the arguments even when it is null or empty; the page
                    // fragment receives whatever is there.
                    args.putString("scriptToExecute", scriptToExecute);
                    webViewFragment = new CustomPageLinkFragment(4, detail.getModifyReservationLink());
                    webViewFragment.setArguments(args);
                    loadWebViewFragmentInBackground();
                }
                break;
            case R.id.delete_button:
                // A cancel link takes priority over the pop-up text; when both are empty the tap
                // does nothing, and updateUi has hidden the button anyway.
                if (!StringUtils.isEmpty(detail.getCancelReservationLink())) {
                    String scriptToExecute = detail.getCancelReservationScript();
                    if(scriptToExecute != null && scriptToExecute.length() > 0) {
                        scriptToExecute = scriptToExecute.replace("{confirmationNumber}",  detail.getConfirmationNumber());
                        scriptToExecute = scriptToExecute.replace("{lastName}",  detail.getLastName());
                    }
                    args.putString("scriptToExecute", scriptToExecute);
                    webViewFragment = new CustomPageLinkFragment(5, detail.getCancelReservationLink());
                    webViewFragment.setArguments(args);
                    loadWebViewFragmentInBackground();
                }
                else if (!StringUtils.isEmpty(detail.getCancelPopUpText())) {
                    // With no cancel link, the reservation's pop-up text is shown in a plain
                    // dialog instead of opening a page.
                    Prompt.showDialog(getActivity(), getString(R.string.cancel_button), detail.getCancelPopUpText());
                }
                break;
            case R.id.digital_keys_button:
                goToDigitalKeys();
                break;
            case R.id.folio_charges_button:
                // An embedded base64 folio is opened as a PDF file; otherwise the charge list
                // screen is shown.
                if (detail.getBase64CheckoutFolio() != null && detail.getBase64CheckoutFolio().length() > 0)
                    showBase64FilePdf(detail.getBase64CheckoutFolio());
                else
                {
                    ((MainActivity) getActivity()).startFragment(new FolioChargesListFragment(), "Folio Charges List", null, null, null);
                }
                break;
        }
    }

    /**
     * Re-fetches the reservation by the given keys. Nothing happens unless both values are
     * non-null and non-empty.
     */
    protected void getDataRefresh(String lastName, String confirmationNumber) {
        if(lastName != null && lastName.length() > 0 && confirmationNumber != null && confirmationNumber.length() > 0) {
            refresh = true;
            refreshLastName = lastName;
            refreshConfirmationNumber = confirmationNumber;
            getData();
        }
    }

    @Override
    protected void getData() {
        // Requires non-null arguments; a "detail" entry lets the screen render without any network
        // call.
        detail = (ReservationDetail) getArguments().getSerializable("detail");
        dataGetted = detail != null;
        // A pending refresh overrides the supplied detail so fresh data is fetched.
        if(refresh)
            dataGetted = false;
        if (dataGetted) {
            updateUi();
            return;
        }
        // Lookup keys come from the arguments first.
        String lastName = getArguments().getString("lastName");
        String confirmationNumber = getArguments().getString("confirmationNumber");

        // The refresh keys are used only when the arguments carry no confirmation number, then
        // cleared so they cannot be reused later.
        if(confirmationNumber == null && refresh) {
            lastName = refreshLastName;
            confirmationNumber = refreshConfirmationNumber;
            refreshLastName = "";
            refreshConfirmationNumber = "";
        }
        // Reset before the request so the next plain getData call goes back to using the
        // arguments.
        refresh = false;
        // The request also sends the member reference kept in shared persistent storage; the
        // result arrives in onSuccess.
        new ReservationsAPI(getActivity()).reservationRetrieval(lastName,
                confirmationNumber,
                 Utils.getSharePersistent(getActivity(),"MEMBER_REFERENCE"),
            new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    // Replaces the current detail with the server result and records whether one
                    // came back.
                    detail = (ReservationDetail) result.getObj();
                    dataGetted = detail != null;
                    ReservationDetail reservationDetail = (ReservationDetail)result.getObj();
                    // Copies the lookup fields into a ReservationLookupData and saves it through
                    // Utils.saveReservationLookup, so later screens can use this reservation's
                    // keys, room and digital-key data.
                    ReservationLookupData reservationLookupData = new ReservationLookupData();
                    reservationLookupData.setFirstName(reservationDetail.getFirstName());
                    reservationLookupData.setLastName(reservationDetail.getLastName());
                    reservationLookupData.setConfirmationNumber(reservationDetail.getConfirmationNumber());
                    reservationLookupData.setDepartureDate(reservationDetail.getDeparture());
                    reservationLookupData.setArrivalDate(reservationDetail.getArrival());
                    reservationLookupData.setEmail(reservationDetail.getEmail());
                    reservationLookupData.setPhone(reservationDetail.getPhone());
                    reservationLookupData.setRoomId(reservationDetail.getRoomId());
                    reservationLookupData.setRoomNumber(reservationDetail.getRoomNumber());
                    // True only when a digital-key status exists and it reports admin; a missing
                    // status counts as not admin.
                    boolean isDigitalKeyAdmin = (reservationDetail.getDigitalKeyStatus() == null || !reservationDetail.getDigitalKeyStatus().getIsDigitalKeyAdmin()) ? false : true;
                    reservationLookupData.setIsDigitalKeyAdmin(isDigitalKeyAdmin);
                    reservationLookupData.setDigitalKeyLiveCall(reservationDetail.getDigitalKeyLiveCall());
                    reservationLookupData.setDisplayedRoomNumber(reservationDetail.getDisplayedRoomNumber());
                    Utils.saveReservationLookup(mainActivity, reservationLookupData);
                    // The UI is refreshed first, then the loading dialog shown at the end of
                    // getData is closed.
                    updateUi();
                    Progresser.close();

                }

            });
        // Shown right after the request is sent; onSuccess closes it.
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
    }

    @Override
    protected void updateUi() {

        // Nothing is drawn until a reservation is available.
        if (detail == null)
            return;
        // The three amount strings must parse as doubles. Default form is the currency symbol
        // followed by a grouped, two-decimal number, e.g. "1234.5" gives the symbol plus
        // "1,234.50" under an English default locale.
        String totalPriceToshow = Utils.getCurrencySymbol(SingleAppConfig.getInstance().getCurrency()) + String.format("%,.2f", Double.parseDouble(detail.getTotalPrice()));
        String depositToShow = Utils.getCurrencySymbol(SingleAppConfig.getInstance().getCurrency()) + String.format("%,.2f", Double.parseDouble(detail.getDepositPaid()));
        String balanceDueToShow = Utils.getCurrencySymbol(SingleAppConfig.getInstance().getCurrency()) + String.format("%,.2f", Double.parseDouble(detail.getBalanceDue()));
        // For CAD the symbol-prefixed text is replaced by a Canadian currency format: a French
        // device language puts the symbol after the number and uses a comma decimal separator,
        // otherwise 1234.5 shows as "$1,234.50".
        if(SingleAppConfig.getInstance().getCurrency() != null && SingleAppConfig.getInstance().getCurrency().equalsIgnoreCase("CAD")) {
            // This reads the device's system language from the system configuration, not the app's
            // own resource locale.
            String systemDefaultLocale = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
            NumberFormat fmt = null ;
            if(systemDefaultLocale.equals("fr")) {
                fmt = NumberFormat.getCurrencyInstance(Locale.CANADA_FRENCH);
            }
            else {
                fmt = NumberFormat.getCurrencyInstance(Locale.CANADA);
            }
            totalPriceToshow = fmt.format(Double.parseDouble(detail.getTotalPrice()));
            depositToShow = fmt.format(Double.parseDouble(detail.getDepositPaid()));
            balanceDueToShow = fmt.format(Double.parseDouble(detail.getBalanceDue()));
        }

        guestName.setText(detail.getFirstName() + " " + detail.getLastName());
        // The confirmation number must be non-null here; it is shown upper-cased.
        number.setText(detail.getConfirmationNumber().toUpperCase());
        arrival.setText(detail.getArrival());
        depature.setText(detail.getDeparture());
        days.setText(String.valueOf(detail.getNumberOfNights()));
        accomodations.setText(detail.getAccommodations());

        // Decides whether the room number appears next to the accommodation type.
        setDisplayRoomNumber();

        totalPrice.setText(totalPriceToshow);
        deposit.setText(depositToShow);
        totalBalanceDue.setText(balanceDueToShow);

        doorKeyCode.setText(detail.getRoomKeyCode());
        // The door code tile is shown only when a code exists.
        doorKeyCodeContainer.setVisibility(StringUtils.isEmpty(detail.getRoomKeyCode()) ? View.GONE : View.VISIBLE);

        // Each action button is visible only when its link is non-empty; cancel also stays visible
        // when only pop-up text exists, matching the two branches in onClick.
        checkin.setVisibility(StringUtils.isEmpty(detail.getExpressCheckInLink()) ? View.GONE : View.VISIBLE);
        modify.setVisibility(StringUtils.isEmpty(detail.getModifyReservationLink()) ? View.GONE : View.VISIBLE);
        delete.setVisibility(StringUtils.isEmpty(detail.getCancelReservationLink()) && StringUtils.isEmpty(detail.getCancelPopUpText()) ? View.GONE : View.VISIBLE);
        checkout.setVisibility(StringUtils.isEmpty(detail.getCheckOutLink()) ? View.GONE : View.VISIBLE);
        bookService.setVisibility(StringUtils.isEmpty(detail.getBookServicesLink()) ? View.GONE : View.VISIBLE);

        // Button labels are replaced only by non-empty values; otherwise the layout's default text
        // stays.
        if(detail.getBookServicesButtonLabel() != null && detail.getBookServicesButtonLabel().length() > 0) {
            bookServiceText.setText(detail.getBookServicesButtonLabel().toUpperCase());
        }

        if(detail.getVirtualTourButtonLabel() != null && detail.getVirtualTourButtonLabel().length() > 0) {
            virtualTourText.setText(detail.getVirtualTourButtonLabel().toUpperCase());
        }

        // The folio button appears when the app config or the reservation enables it, or when an
        // embedded folio exists.
        if (SingleAppConfig.getInstance().getShowFolioCharges() || detail.getShowFolioCharges() || (detail.getBase64CheckoutFolio() != null && detail.getBase64CheckoutFolio().length() > 0))
            showFolioCharges = true;
        folioCharges.setVisibility(showFolioCharges ? View.VISIBLE : View.GONE);

        // Digital keys are hidden when there is no digital-key config, when it is inactive, or
        // when the reservation status is CheckOut; goToDigitalKeys relies on the config being
        // present.
        digitalKeys.setVisibility((SingleAppConfig.getInstance().getDigitalKeyConfig() == null || SingleAppConfig.getInstance().getDigitalKeyConfig().getIsActive() == false || "CheckOut".equalsIgnoreCase(detail.getReservationStatus())) ? View.GONE : View.VISIBLE);

        // Hide total price, deposit and balance due when money fields are hidden or the rate is suppressed
        if (SingleAppConfig.getInstance().getHideReservationInfoMoneyFields() || detail.getSuppressRate()) {
            layout7.setVisibility(View.GONE);
            layout8.setVisibility(View.GONE);
            layout9.setVisibility(View.GONE);
        }
            // This second rule applies only when the first rule left the tiles visible and a
            // status list is configured.
            if (layout9.getVisibility() != View.GONE &&
                    SingleAppConfig.getInstance().getHideMoneyFieldsReservationStatuses() != null &&
                    SingleAppConfig.getInstance().getHideMoneyFieldsReservationStatuses().length() > 0) {

                // The list is split on commas with surrounding spaces dropped, so "Reservation ,
                // InHouse" gives "Reservation" and "InHouse".
                String []reservationStatuses = SingleAppConfig.getInstance().getHideMoneyFieldsReservationStatuses().split("\\s*,\\s*");
                // Today's date is rebuilt as MM/dd/yy, so it matches only when the departure
                // string uses that same form.
                String todayDate = DateUtils.getDateString(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "yyyy-MM-dd", "MM/dd/yy");
                for (int i = 0; i < reservationStatuses.length; i++) {

                    // Hide the money tiles for a listed status, except for an in-house reservation departing today
                    if (reservationStatuses[i].equalsIgnoreCase(detail.getReservationStatus())) {
                        // The status match above ignores case, but this exception needs exactly
                        // "InHouse" and a departure of today; such a reservation keeps its money
                        // tiles and the loop moves on.
                        if (detail.getReservationStatus().equals("InHouse") && detail.getDeparture().equals(todayDate)) {
                            continue;
                        }

                        layout7.setVisibility(View.GONE);
                        layout8.setVisibility(View.GONE);
                        layout9.setVisibility(View.GONE);
                        break;
                    }
                }
        }

        // Server-supplied headings replace the layout defaults only when non-empty.
        if (detail.getDepositPaidHeading() != null && detail.getDepositPaidHeading().length() > 0) {
            view8.setText(detail.getDepositPaidHeading());
        }
        if (detail.getBalanceDueHeading() != null && detail.getBalanceDueHeading().length() > 0) {
            view9.setText(detail.getBalanceDueHeading());
        }
        if (detail.getOtherGuestsHeading() != null && detail.getOtherGuestsHeading().length() > 0) {
            othersHeading.setText(detail.getOtherGuestsHeading());
        }
        // The configured adults label is upper-cased; when it is empty the string resource is
        // used.
        adultsHeading.setText(SingleAppConfig.getInstance().getAdultsLabel() != null && SingleAppConfig.getInstance().getAdultsLabel().length() > 0 ? SingleAppConfig.getInstance().getAdultsLabel().toUpperCase() : getResources().getString(R.string.adults));
        // Appending "" turns the counts into text, so setText does not treat them as resource ids.
        adults.setText(detail.getAdults() + "");
        children.setText(detail.getChildren() + "");
        others.setText(detail.getOthers() + "");
        if (SingleAppConfig.getInstance().isHideChildren())
            childrenLayout.setVisibility(View.GONE);
        if (SingleAppConfig.getInstance().isHideOthers())
            othersLayout.setVisibility(View.GONE);

        // The address is shown only when the config enables it and the unit has a non-empty first
        // address line.
        if (SingleAppConfig.getInstance().isReservationDetailsShowRoomAddress() &&
                detail.getUnit() != null &&
                detail.getUnit().getAddress1() != null &&
                detail.getUnit().getAddress1().length() > 0) {
            hasRoomAddress = true;
            roomAddress.setText(detail.getUnit().getAddress1() + ", "
                    + detail.getUnit().getCity() + ", "
                    + detail.getUnit().getState() + ", "
                    + detail.getUnit().getZipCode());

            roomAddressContainer.setVisibility(View.VISIBLE);
        }

        // The virtual tour button is hidden only when there is neither a tour link nor a shown
        // room address.
        virtualTour.setVisibility(StringUtils.isEmpty(detail.getVirtualTourLink()) && !hasRoomAddress ?  View.GONE : View.VISIBLE);
        // Rows from an earlier updateUi call are removed first, walking backwards so each removal
        // leaves the remaining indices valid; without this, rows would repeat on each update.
        for (int i = reservationDetailsFields.getChildCount() - 1; i >= 0; i--) {
            if ("userDefinedField".equals(reservationDetailsFields.getChildAt(i).getTag()))
                reservationDetailsFields.removeViewAt(i);
        }
        if (detail.getUserDefinedFields() != null) {

            for (ReservationDetail.UserDefinedField userDefinedField : detail.getUserDefinedFields()) {
                // Fields with empty values get no row; each value must be non-null for this check.
                if(userDefinedField.getFieldValue().isEmpty()) continue;
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated against the container for its layout params but not attached, so
                // addView below is the only attach.
                View fieldView = inflater.inflate(R.layout.user_defined_field, reservationDetailsFields, false);
                ((TextView)fieldView.findViewById(R.id.user_defined_field_name)).setText(userDefinedField.getFieldName().toUpperCase());
                ((TextView)fieldView.findViewById(R.id.user_defined_field_name)).setTextColor(SingleAppConfig.getInstance()
                        .colorForKey("reservation_block_label_heading"));
                ((TextView)fieldView.findViewById(R.id.user_defined_field_value)).setText(userDefinedField.getFieldValue());
                ((TextView)fieldView.findViewById(R.id.user_defined_field_value)).setTextColor(SingleAppConfig.getInstance()
                        .colorForKey("reservation_block_label_text"));
                ((LinearLayout)fieldView.findViewById(R.id.layout1)).setBackgroundColor(SingleAppConfig.getInstance()
                        .colorForKey("reservation_block_background"));
                // The tag lets the cleanup loop above recognise and remove this row next time.
                fieldView.setTag("userDefinedField");
                reservationDetailsFields.addView(fieldView);
            }
            // The reservation-management child fragment is placed only when the reservation has a
            // user-defined field list; replace keeps at most one in the container.
            ManagingReservationFragment managingReservationFragment = new ManagingReservationFragment();
            Bundle bundle = new Bundle();
            bundle.putString("reservationTargetParameter", "reservationDetails");
            if(detail.getChangeReservationButtonLabel() != null && detail.getChangeReservationButtonLabel().length() > 0) {
                bundle.putString("changeButtonLabel", detail.getChangeReservationButtonLabel());
            }
            managingReservationFragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.managing_reservation_container, managingReservationFragment, managingReservationFragment.getTag())
                    .commit();
        }

    }

    // Adds the web view fragment hidden; it is shown once its page has loaded
    private void loadWebViewFragmentInBackground() {
        // Adds the page on top of the main container but hidden, with a fade transition; the
        // back-stack entry lets the back button undo the add.
        webViewFragmentTransaction = fm.beginTransaction();
        // A freshly created fragment has no tag yet, so getTag() is null and the fragment is added
        // without a tag.
        webViewFragmentTransaction.add(R.id.main_container, webViewFragment, webViewFragment.getTag());
        webViewFragmentTransaction.hide(webViewFragment);
        webViewFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        webViewFragmentTransaction.addToBackStack(null);
        webViewFragmentTransaction.commit();
    }

    /**
     * Prefers the displayed room number and falls back to the plain room number. The unit label
     * starts hidden and is shown when room numbers are not hidden, or when they are hidden but the
     * reservation's status appears in the configured show-list.
     */
    private void setDisplayRoomNumber() {
        accomodationsUnit.setVisibility(View.GONE);
        String roomNumber = "";
        if (detail.getDisplayedRoomNumber() != null &&
                detail.getDisplayedRoomNumber().length() > 0)
            roomNumber = detail.getDisplayedRoomNumber();
        else
            roomNumber = detail.getRoomNumber();

        if (roomNumber != null && roomNumber.length() > 0) {
            if (!SingleAppConfig.getInstance().getHideRoomNumber()) {
                accomodationsUnit.setText(roomNumber);
                accomodationsUnit.setVisibility(View.VISIBLE);
            } else {
                if (SingleAppConfig.getInstance().getHideRoomNumber() &&
                        SingleAppConfig.getInstance().getShowRoomNumberReservationStatuses() != null &&
                        SingleAppConfig.getInstance().getShowRoomNumberReservationStatuses().length()> 0) {
                    // Comma list with whitespace trimmed; a case-insensitive match on the status
                    // reveals the number, and the first match ends the loop.
                    String []reservationStatuses = SingleAppConfig.getInstance().getShowRoomNumberReservationStatuses().split("\\s*,\\s*");
                    for (int i=0; i<reservationStatuses.length; i++) {
                        if (reservationStatuses[i].equalsIgnoreCase(detail.getReservationStatus())) {
                            accomodationsUnit.setText(roomNumber);
                            accomodationsUnit.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getScreenName() {
        return ReservationDetailFragment.Tag;
    }

    /**
     * Checks run in order: forced login, status allowed, contact details present, activity
     * constraints, key-sharing access request, already validated device, optional reissue notice,
     * then the disclaimer screen. Each check that fails shows a screen or dialog and stops.
     */
    private void goToDigitalKeys()
    {
        boolean success = true;

        boolean reservationMatches = false;
        // When the config forces login and no member is logged in, the login screen opens instead.
        if (SingleAppConfig.getInstance().getDigitalKeyConfig().getForceUserLogin() && !Utils.isMemberLogin(mainActivity))
            success = false;

        if (success == false) {
            mainActivity.startFragment(new LoginFragment(), "Login", null,null,null);
            return;
        }

        // An empty status list or an empty reservation status counts as a match, so only a
        // non-empty list can block access.
        if (SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList() != null &&
                SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList().length() > 0 &&
                detail.getReservationStatus() != null &&
                detail.getReservationStatus().length() > 0) {
            String[] reservationStatuses = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList().split("\\s*,\\s*");
            for (int i = 0; i < reservationStatuses.length; i++) {
                if (reservationStatuses[i].equalsIgnoreCase(detail.getReservationStatus())) {
                    reservationMatches = true;
                    break;
                }
            }
        } else
            reservationMatches = true;

        // A matching reservation with neither email nor phone cannot receive a key, so a dialog
        // offers to call the property instead.
        if (reservationMatches &&
                (detail.getEmail() == null || detail.getEmail().length() == 0) &&
                (detail.getPhone() == null || detail.getPhone().length() == 0)) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity, android.R.style.Theme_Material_Dialog_Alert);
            String noEmailAndPhoneNumber = getResources().getString(R.string.digital_key_no_email_and_phone);
            // Each "%@" in the message is replaced by the stored property phone, e.g. "Call %@"
            // with "555-0100" becomes "Call 555-0100".
            noEmailAndPhoneNumber = noEmailAndPhoneNumber.replaceAll("%@",  Utils.getSharePersistent(mainActivity, "PROPERTY_PHONE"));
            dialog.setTitle(getString(R.string.digital_key_alert_title))
                    .setMessage(Html.fromHtml(noEmailAndPhoneNumber))
                    .setPositiveButton(R.string.call_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call; a missing dialer app is silently ignored.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Utils.getSharePersistent(mainActivity, "PROPERTY_PHONE")));
                            try {
                                mainActivity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alert = dialog.create();
            alert.show();
            // Closes any progress dialog still open when the alert appears.
            Progresser.close();
        }
        else if (!reservationMatches) {
            // Default message and title for a status that is not allowed; a configured custom
            // message replaces them and clears the title, with a separate message used for the
            // PreArrival status.
            String message = getString(R.string.digital_key_invalid_reservation);
            String title = getString(R.string.prompt_error);
            if(!(detail.getReservationStatus() != null && detail.getReservationStatus().equalsIgnoreCase("PreArrival")) &&
                        SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage() != null &&
                        SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage().length() > 0) {
                message = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage();
                title = "";
            }
            else if (detail.getReservationStatus() != null &&
                            detail.getReservationStatus().equalsIgnoreCase("PreArrival") &&
                                SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusPreArrivalFailureMessage() != null &&
                                    SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusPreArrivalFailureMessage().length() > 0) {
                message = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusPreArrivalFailureMessage();
                title = "";
            }

            // A status of "Reservation" with an express check-in link turns the positive button
            // into a shortcut to check-in.
            String buttonLabel = "OK";
            if(detail.getReservationStatus() != null &&
                    detail.getReservationStatus().equalsIgnoreCase("Reservation") &&
                        detail.getExpressCheckInLink() != null && detail.getExpressCheckInLink().length() > 0) {
                buttonLabel = "CHECK-IN";
            }

            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(title)
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same condition is checked again on tap; in every other case the
                            // positive button just closes the dialog.
                            if(detail.getReservationStatus() != null &&
                                detail.getReservationStatus().equalsIgnoreCase("Reservation") &&
                                    detail.getExpressCheckInLink() != null && detail.getExpressCheckInLink().length() > 0) {
                                Progresser.show(MainActivity.mainActivityInstance);
                                ((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(3, detail.getExpressCheckInLink()), "Custom-From Link", null,null,null);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }
        else {
            // The activity's own digital-key checks can stop the flow here.
            if (mainActivity.checkDigitalKeyConstraints() == false)
                return;

            // A device that holds a key but is not validated, on a reservation with an admin other
            // than this user, goes to the access-request screen when key sharing is enabled.
            if (detail.getDigitalKeyStatus() != null &&
                    !detail.getDigitalKeyStatus().getIsDigitalKeyAdmin() && !detail.getDigitalKeyStatus().getDeviceHasValidated()
                    && detail.getDigitalKeyStatus().getDeviceHasDigitalKey() && detail.getDigitalKeyStatus().getHasDigitalKeyAdmin() &&
                    (SingleAppConfig.getInstance().getDigitalKeyConfig() != null && SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing())) {
                MenuItem menu = new MenuItem();
                menu.setLinkTarget("/digitalKeyRequestAccess");
                MainActivity.mainActivityInstance.navigate(menu);
                return;
            }

            // An already validated device goes straight to the success screen.
            if (detail.getDigitalKeyStatus() != null && detail.getDigitalKeyStatus().getDeviceHasValidated()) {
                ((MainActivity) getActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null,null,null);
                return;
            }

            // A reissue notice is shown, and the disclaimer screen is still started right after
            // it.
            if (detail.getDigitalKeyStatus() != null &&
                    detail.getDigitalKeyStatus().getDigitalKeyReissueMessage() != null &&
                    detail.getDigitalKeyStatus().getDigitalKeyReissueMessage().length() > 0) {
                Prompt.showDialog(getActivity(), "Digital Key Alert", detail.getDigitalKeyStatus().getDigitalKeyReissueMessage());
            }

            ((MainActivity) getActivity()).startFragment(DigitalKeyDisclaimerFragment.newInstance(), "Disclaimer", null,null, null);
        }
    }

    /**
     * Writes the base64 folio to the public Downloads directory as a PDF named from the current
     * time in milliseconds, then offers apps to open it through a FileProvider URI with read
     * permission granted.
     */
    private void showBase64FilePdf(String base64File)
    {
        File filesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Millisecond timestamps give each saved folio its own file name instead of overwriting an
        // earlier one.
        String filename = System.currentTimeMillis() + ".pdf";
        File file = new File(filesDir, filename);

        try {
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
            if (!file.exists())
                file.createNewFile();
            // Flag 0 is Base64.DEFAULT; malformed input makes decode throw
            // IllegalArgumentException, which is not an IOException and so is not handled by the
            // catch below.
            byte[] pdfAsBytes = Base64.decode(base64File, 0);
            FileOutputStream os = new FileOutputStream(file);
            os.write(pdfAsBytes);
            os.close();
        }
        catch (IOException e) {
            // A failed write is logged and reported with a toast, and no viewer is opened.
            Log.w("ExternalStorage", "Error writing " + file, e);
            Toast.makeText(MainActivity.mainActivityInstance, "Error writing file to external storage", Toast.LENGTH_LONG).show();
            return;
        }

        // The file is exposed through the content provider because a raw file URI cannot be handed
        // to other apps.
        Uri path = FileProvider.getUriForFile(MainActivity.mainActivityInstance, FILE_SAVE_AUTHORITY, file);
        Intent pdfActivity = new Intent(Intent.ACTION_VIEW);
        pdfActivity.setDataAndType(path, FileUtils.getMimeType(MainActivity.mainActivityInstance,path));
        // The read grant lets the chosen viewer open the content URI; NO_HISTORY keeps the viewer
        // out of the activity history.
        pdfActivity.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The chooser asks the user which app to open the file with.
        Intent intent = Intent.createChooser(pdfActivity, "Open File");
        try {
            MainActivity.mainActivityInstance.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            // No application available to open the file
        }
    }
}
