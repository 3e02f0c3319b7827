/*
 * Shows one button per mobile key door and runs a timed scan when a button is tapped. A tap starts
 * a pulsing animation and asks DigitalKeysService to update the endpoint. If the endpoint is set
 * up and keys exist, it then starts scanning the chosen door and a one-second tick that ends the
 * scan after scanSecondsLimit ticks. scanning, scanSeconds, _selectedDoor and _view are shared by
 * all rows, so only one scan runs at a time. Every path that ends a scan goes through
 * stopScanTimer, which resets that state.
 */
package com.seltetor.adapters.digitalKey;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.digitalKey.DigitalKeySelectDoorFragment;
import com.seltetor.managers.DigitalKeys.DigitalKeysScanningCallback;
import com.seltetor.managers.DigitalKeys.DigitalKeysService;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.managers.DigitalKeys.UpdateEndpointCallback;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.KeyRevokeStatus;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.List;

public class SelectDoorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the button, icon and label views, found once for each inflated row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout selectDoorButton;
        public TextView selectDoorIcon;
        public TextView selectDoorLabel;

        public ItemViewHolder(View itemView) {
            super(itemView);
            selectDoorButton = (LinearLayout) itemView.findViewById(R.id.digital_key_select_door_button);
            selectDoorIcon = (TextView) itemView.findViewById(R.id.digital_key_select_door_icon);
            selectDoorLabel = (TextView) itemView.findViewById(R.id.digital_key_select_door_label);
        }
    }

    private List<DigitalKeysMobileKey> adapterItems;
    private MainActivity _mActivity;
    private View _view;
    private ObjectAnimator objAnim;
    private DigitalKeyCreateResponse _digitalKeyCreateResponse;
    private boolean scanning = false;
    private DigitalKeysMobileKey _selectedDoor;
    private ReservationLookupData _reservationLookup;
    /**
     * Counts ticks since the scan started; reaching scanSecondsLimit (60, one tick per second, so
     * about a minute) stops the scan.
     */
    int scanSeconds = 0;
    private int scanSecondsLimit = 60;
    private final Handler scanHandler = new Handler();
    private final Handler visibilityCheckHandler = new Handler();
    private DigitalKeySelectDoorFragment _fragment;

    public SelectDoorAdapter(List<DigitalKeysMobileKey> itemList, MainActivity mActivity, DigitalKeyCreateResponse digitalKeyCreateResponse, ReservationLookupData reservationLookup, DigitalKeySelectDoorFragment fragment) {
        this.adapterItems = itemList;
        this._mActivity = mActivity;
        this._digitalKeyCreateResponse = digitalKeyCreateResponse;
        this._reservationLookup = reservationLookup;
        this._fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.digital_key_door_item, parent, false);
        return new SelectDoorAdapter.ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DigitalKeysMobileKey feature = adapterItems.get(position);

        ItemViewHolder hldr = (ItemViewHolder) holder;
        // mutate() gives this row its own copy of the background drawable, so setting the colour
        // does not change other views that share the same drawable state.
        GradientDrawable windowShape = (GradientDrawable) hldr.selectDoorButton.getBackground();
        windowShape.mutate();
        windowShape.setColor(Color.parseColor("#487D11"));

        hldr.selectDoorIcon.setText(Html.fromHtml("&#xe2ca;"));
        hldr.selectDoorIcon.setTextColor(Color.WHITE);

        hldr.selectDoorLabel.setText(feature.getLabel());
        hldr.selectDoorLabel.setTextColor(Color.WHITE);

        hldr.selectDoorButton.setOnClickListener(v -> {
            // While any scan runs, every button only shows an alert; a tap starts a scan only when
            // the adapter is idle.
            if(!scanning) {
                prepareForScan(v, feature);
            } else {
                showAlert("Scan is already in progress.");
            }
        });
    }

    @Override
    public int getItemCount() {
        return adapterItems.size();
    }

    private void prepareForScan(View v, DigitalKeysMobileKey feature) {
        // The checks below matter when prepareForScan is entered again from the Rescan button
        // while scanning is still true.
        if(scanning && _selectedDoor.getLabel() != feature.getLabel()) {
            showAlert("Another scan is already in progress.");
            return;
        }

        // scanSeconds stays 0 from the start of a scan until the first tick or the completion
        // callback raises it, so a call in that window is ignored.
        if(scanning && scanSeconds == 0) {
            return;
        }

        _view = v;
        // Toggles the state: from idle this starts a scan; while scanning with scanSeconds above
        // 0, it turns scanning off and attemptScan stops the timer.
        scanning = !scanning;
        attemptScan(feature);
    }

    private void attemptScan(DigitalKeysMobileKey feature) {
        _selectedDoor = feature;

        if(scanning) {
            startScanTimer();
        } else {
            stopScanTimer();
        }
    }

    private void startScanTimer() {
        // Resets the tick count first, which also makes the early return in prepareForScan apply
        // until the first tick.
        scanSeconds = 0;

        PropertyValuesHolder colorHolderX = PropertyValuesHolder.ofFloat("scaleX", 1.05f);
        PropertyValuesHolder colorHolderY = PropertyValuesHolder.ofFloat("scaleY", 1.10f);

        // Grows the tapped view to 105% width and 110% height over 1.5 s, restarting from the
        // beginning each time, until stopScanTimer cancels it and animates the scale back to 1.
        objAnim = ObjectAnimator.ofPropertyValuesHolder(_view, colorHolderX, colorHolderY);
        objAnim.setDuration(1500);
        objAnim.setRepeatCount(ObjectAnimator.INFINITE);
        objAnim.setRepeatMode(ObjectAnimator.RESTART);
        objAnim.start();

        scanUpdateEndpoint();
    }

    private void scanUpdateEndpoint() {
        DigitalKeysService.getInstance().updateEndpoint(_digitalKeyCreateResponse, new UpdateEndpointCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                Progresser.close();
                List<DigitalKeysMobileKey> keys = DigitalKeysService.getInstance().listMobileKeys(_reservationLookup);
                // Scanning starts only when the endpoint is set up and at least one key exists for
                // the reservation; a null or empty key list is reported before a missing endpoint.
                if(DigitalKeysService.getInstance().isEndpointSetup() && (keys != null && keys.size() > 0)) {
                    DigitalKeysService.getInstance().startScanning(_selectedDoor, new DigitalKeysScanningCallback() {
                        @Override
                        public void handleScanningCompleted(StartScanningStatus status) {
                            // Adding the limit ensures the next tick reaches scanSecondsLimit and
                            // stops the scan; e.g. completion at tick 5 makes the count 65, and
                            // the next tick gives 66, which is at least 60.
                            scanSeconds += scanSecondsLimit;

                            if(status.isShowMessage()) {
                                new AlertDialog.Builder(_mActivity, android.R.style.Theme_Material_Dialog_Alert)
                                        .setTitle("Digital Key Creation Error")
                                        .setMessage(Html.fromHtml(status.getUserMessage()))
                                        .setPositiveButton("Rescan", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                prepareForScan(_view, _selectedDoor);
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        }
                    });
                    // The tick and the visibility check start right after scanning is requested,
                    // not after it completes.
                    setScanHandler();
                } else if (keys == null || keys.size() == 0) {
                    showAlert("Start Scan Timer Error: No keys exist, please go to the front desk for help.");
                    stopScanTimer();
                } else {
                    showAlert("Start Scan Timer Error: No endpoint setup for this device");
                    stopScanTimer();
                }
            }

            @Override
            public void handleUpdateEndpointSuccess(KeyRevokeStatus status) {
                // A revoked key ends the scan with the service's message; otherwise the flow
                // continues as if the key transaction had completed.
                if (status.isRevoked()) {
                    showAlert(status.getUserMessage());
                    stopScanTimer();
                } else {
                    handleMobileKeysTransactionCompleted();
                }
            }

            @Override
            public void handleMobileKeysTransactionFailed(Exception e) {
                showAlert("Start Scan Timer Error: Unable to update endpoint, please try again.");
                stopScanTimer();
            }
        });
    }

    private void stopScanTimer() {
        objAnim.cancel();
        _view.animate().scaleX(1.0f).scaleY(1.0f).start();
        DigitalKeysService.getInstance().stopScanning();
        // Passing null removes every pending tick and visibility check on these handlers, so no
        // leftover runnable can stop a later scan.
        scanHandler.removeCallbacksAndMessages(null); // stop the handler
        visibilityCheckHandler.removeCallbacksAndMessages(null);
        scanning = false;
        scanSeconds = 0;
    }

    private void showAlert(String message) {
        // Alerts are built on the activity and parse the message as HTML; OK only closes them.
        new AlertDialog.Builder(_mActivity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("")
                .setMessage(Html.fromHtml(message))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void setScanHandler() {
        scanHandler.postDelayed(new Runnable() {
            public void run() {
                scanSeconds ++;

                // Each tick reposts itself after 1000 ms until the count reaches the limit; a
                // stopScanTimer call in between removes the pending tick.
                if(scanSeconds >= scanSecondsLimit) {
                    stopScanTimer();
                } else {
                    scanHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);

        PowerManager pm = (PowerManager) _mActivity.getSystemService(Context.POWER_SERVICE);
        // Runs once, 300 ms after scanning starts, and stops the scan if the fragment has no view,
        // its view is not shown, or the screen is not interactive.
        visibilityCheckHandler.postDelayed(new Runnable() {
            public void run() {
                boolean deviceScreenOn = pm.isInteractive();

                if(_fragment.getView() == null || !_fragment.getView().isShown() || !deviceScreenOn) {
                    stopScanTimer();
                }
            }
        }, 300);
    }
}
