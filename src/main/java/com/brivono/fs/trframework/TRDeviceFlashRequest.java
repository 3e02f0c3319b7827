package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains parameters and results for an operation to upload firmware images to a broker
 */
public final class TRDeviceFlashRequest extends DKOperationRequest {

    /**
     * Carries the device, firmware set, image selection, authentication, both post-flash delays,
     * state and per-image progress. Start and end times, retry count, completion error, error
     * delegate, running flag and selected images are not written. They come back at their defaults
     * after a JSON or parcel round trip.
     */
    final static JsonSerializer<TRDeviceFlashRequest> codec = new JsonSerializer() {
        @Override
        TRDeviceFlashRequest fromJson(JSONObject jsonObject) {
            // The no-arg constructor applies the default delays and an empty selection; values
            // from the JSON then replace them.
            TRDeviceFlashRequest request = new TRDeviceFlashRequest();
            request.device = TRDevice.fromJsonKeyed(jsonObject, "device");
            JSONObject firmwareSetDictionary = JsonUtil.getJsonObject(jsonObject, "firmwareSet");
            if (null != firmwareSetDictionary) {
                request.firmwareSet = (TRFirmwareSet) TRFirmwareSet.jsonConverter.fromJson(firmwareSetDictionary);
            }
            // Replaced wholesale so the selection mirrors the JSON array exactly.
            request.imagesToFlash.clear();
            JSONArray imagesToFlash = JsonUtil.getJsonArray(jsonObject, "imagesToFlash");
            if (null != imagesToFlash) {
                ArrayList<Boolean> imagesToFlashArray = JsonUtil.toArrayList(imagesToFlash);
                if (null != imagesToFlashArray) {
                    request.imagesToFlash.addAll(imagesToFlashArray);
                }
            }
            JSONObject authDictionary = JsonUtil.getJsonObject(jsonObject, "auth");
            if (null != authDictionary) {
                request.authentication = (DKOperationAuthentication) DKOperationAuthentication.jsonSerializer.fromJson(authDictionary);
            }
            request.postFlashTimeout = JsonUtil.getLong(jsonObject, "postFlashTimeout");
            request.postFlashDiscoveryDelay = JsonUtil.getLong(jsonObject, "postFlashDiscoveryDelay");
            // A missing state reads as -1. Missing or unknown ordinals give null, which getState
            // reports as NotStarted.
            request.state = State.fromOrdinal(JsonUtil.getInt(jsonObject, "state", -1));
            request.imageProgress.clear();
            ArrayList<TRFlashImageProgress> progressArray = TRFlashImageProgress.parseList(jsonObject, "imageProgress");
            request.imageProgress.addAll(progressArray);
            return request;
        }

        @Override
        JSONObject toJson(Object obj) {
            return toJson((TRDeviceFlashRequest)obj);
        }

        JSONObject toJson(TRDeviceFlashRequest request) {
            JSONObject jsonObject = new JSONObject();
            TRDevice device = request.device;
            if (null != device) {
                JsonUtil.put(jsonObject, "device", device.toJsonObject());
            }
            TRFirmwareSet firmwareSet = request.firmwareSet;
            if (null != firmwareSet) {
                JsonUtil.put(jsonObject, "firmwareSet", TRFirmwareSet.jsonConverter.toJson(firmwareSet));
            }
            JsonUtil.put(jsonObject, "imagesToFlash", request.imagesToFlash);
            JsonUtil.put(jsonObject, "postFlashTimeout", request.postFlashTimeout);
            JsonUtil.put(jsonObject, "postFlashDiscoveryDelay", request.postFlashDiscoveryDelay);
            State state = request.state;
            if (null != state) {
                JsonUtil.put(jsonObject, "state", state.ordinal());
            }
            DKOperationAuthentication auth = request.authentication;
            if (null != auth) {
                JsonUtil.put(jsonObject, "auth", DKOperationAuthentication.jsonSerializer.toJson(auth));
            }
            ArrayList<JSONObject> progressArray = new ArrayList<>();
            for (TRFlashImageProgress progress : request.imageProgress) {
                progressArray.add(progress.toJsonObject());
            }
            JsonUtil.put(jsonObject, "imageProgress", progressArray);
            return jsonObject;
        }
    };

    public static final Parcelable.Creator<TRDeviceFlashRequest> CREATOR
            = new Parcelable.Creator<TRDeviceFlashRequest>() {
        public TRDeviceFlashRequest createFromParcel(Parcel in) {
            return codec.readFromParcel(in);
        }

        public TRDeviceFlashRequest[] newArray(int size) {
            return new TRDeviceFlashRequest[size];
        }
    };

    /**
     * The ordinal is what gets serialized, so reordering these constants changes the meaning of
     * stored values. Add new states only at the end.
     */
    public enum State {
        /**
         * Indicates the system hasn't started upload yet.
         */
        NotStarted,

        Prepare,

        /**
         * Images are now in the process of uploading.
         */
        FlashImages,

        Finish,

        /**
         * The entire process has completed.
         */
        Complete;

        static State fromOrdinal(int ordinal) {
            for (State state : State.values()) {
                if (state.ordinal() == ordinal) {
                    return state;
                }
            }
            return null;
        }
    }

    //region Variables
    private boolean running;
    //region In
    final ArrayList<Boolean> imagesToFlash = new ArrayList<>();
    //endregion In

    //region Out
    Long startTime;
    Long endTime;
    State state = State.NotStarted;
    final ArrayList<TRFlashImageProgress> imageProgress = new ArrayList<>();
    TRFirmwareSet firmwareSet;
    TRError completionError;
    TRFramework.TRErrorDelegate errorDelegate;
    int retryCount = 0;
    final ArrayList<TRFirmwareImage> selectedImages = new ArrayList<>();
    //endregion Out

    //region Settings
    long postFlashTimeout;              // in msecs
    long postFlashDiscoveryDelay;       // in msecs
    //endregion Settings

    //endregion Variables

    /////////////////////////////////////////////////////
    //region PUBLIC Methods
    //================================================================================
    // Public Interface
    //================================================================================

    /**
     * Get firmware selection
     *
     * @return arraylist of boolean values
     */
    public ArrayList<Boolean> getImagesToFlash() {
        // Returns a copy; change the selection through toggleImageSelection.
        return new ArrayList<>(imagesToFlash);
    }

    /**
     * Start time of the request
     *
     * @return milliSeconds
     */
    public Long getStartTime() {
        return startTime;
    }

    /**
     * End time of the request
     *
     * @return milliSeconds
     */
    public Long getEndTime() {
        return endTime;
    }

    /**
     * The state of the request
     *
     * @return enum value of the state
     */
    public State getState() {
        if (null == this.state) {
            this.state = State.NotStarted;
        }
        return this.state;
    }

    /**
     * Progress for each firmware image
     *
     * @return arraylist of TRFlashImageProgress values
     */
    public ArrayList<TRFlashImageProgress> getImageProgress() {
        // Returns the live list, not a copy.
        return this.imageProgress;
    }

    /**
     * Set during completion, this holds the error used to end the operation; null is success
     *
     * @return TRError object
     */
    public TRError getCompletionError() {
        return this.completionError;
    }

    /**
     * Firmware Set associated with Request
     *
     * @return TRFirmwareSet object
     */
    public TRFirmwareSet getFirmwareSet() {
        return this.firmwareSet;
    }

    /**
     * Select or deselect a firmware image to be uploaded during this operation.
     *
     * @param selected  - the index of the firmware to toggle.
     * @param isSelected - whether or not this firmware should be uploaded.
     */
    public void toggleImageSelection(final int selected, final boolean isSelected) {
        // Indexes outside the selection list are ignored without error.
        if (0 <= selected && selected < imagesToFlash.size()) {
            imagesToFlash.set(selected, isSelected);
        }
    }

    @Override
    protected TRError validateInputs() {
        // See if at least one image is selected for upload
        for (Boolean selected : imagesToFlash) {
            // Null entries count as unselected. The parent checks run only once at least one image
            // is selected.
            if (null != selected && selected) {
                return super.validateInputs();
            }
        }
        return TRError.invalidParam("request", "No firmware images selected");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        codec.writeToParcel(this, dest, flags);
    }
    //endregion PUBLIC Methods

    //region PRIVATE Methods
    //================================================================================
    // Non-public methods
    //================================================================================

    private TRDeviceFlashRequest(TRDevice device, TRFirmwareSet firmwareSet, DKOperationAuthentication auth) {
        super(device, auth);
        // firmwareSet must be assigned before resetDefaults, which sizes the selection list from
        // it.
        this.firmwareSet = firmwareSet;
        this.resetDefaults();
    }

    private void resetDefaults() {
        // 5 * 60 * 1000 = 300000 ms, which is five minutes. 20 * 1000 = 20000 ms, which is twenty
        // seconds.
        postFlashTimeout = 5 * 60 * 1000;
        postFlashDiscoveryDelay = 20 * 1000;

        // Deselect all images
        imagesToFlash.clear();
        // Adds one unselected entry per image, so index i here refers to image i of the firmware
        // set. With no set or no images, the list stays empty.
        if (null != this.firmwareSet) {
            ArrayList<TRFirmwareImage> images = firmwareSet.getImages();
            if (null != images) {
                for (int i = 0; i < images.size(); i++) {
                    imagesToFlash.add(false);
                }
            }
        }
    }
    //endregion PRIVATE Methods

    @Deprecated
    public static TRDeviceFlashRequest requestWithFirmwareSet(final TRFirmwareSet firmwareSet, final TRDevice device) {
        // Builds the request without authentication.
        TRDeviceFlashRequest request = new TRDeviceFlashRequest();
        request.device = device;
        request.firmwareSet = firmwareSet;
        request.resetDefaults();
        return request;
    }

    public static TRDeviceFlashRequest requestWithFirmwareSet(final TRFirmwareSet firmwareSet, final TRDevice device,
                                                              final DKOperationAuthentication auth) {
        TRDeviceFlashRequest request = new TRDeviceFlashRequest(device, firmwareSet, auth);
        return request;
    }

    void complete(TRError error) {
        // Progress entries are reset after the state and end time are recorded.
        this.state = State.Complete;
        this.completionError = error;
        this.endTime = System.currentTimeMillis();
        // reset upload statuses
        for (TRFlashImageProgress imageProgress : imageProgress) {
            imageProgress.reset();
        }
    }

    synchronized boolean isRunning() {
        return running;
    }

    ArrayList<TRFirmwareImage> getSelectedImages() {
        return this.selectedImages;
    }

    synchronized void setRunning(final boolean running) {
        // The running flag is guarded by this object's lock; the other fields are not.
        this.running = running;
    }

    TRError selectImagesForBroker(TRBrokerConfig config) {
        // Starts from an empty list on every call, so a failed product check leaves no images
        // selected.
        selectedImages.clear();

        // Only allow images to be uploaded if the product codes match
        String setProduct = firmwareSet.getProduct();
        String brokerProduct = config.getProduct();
        // Objects.equals also treats two null product codes as a match.
        if (!java.util.Objects.equals(setProduct, brokerProduct)) {
            return TRError.invalidParam(
                    "firmwareSet",
                    String.format(Locale.US, "Product code does not match.  Attempting to flash product code %s onto broker product %s",
                            setProduct, brokerProduct));
        }

        // Build the array of images that await upload
        ArrayList<TRFirmwareImage> images = firmwareSet.getImages();
        // Requires the selection list to have at least as many entries as the set has images.
        for (int i = 0; i < images.size(); i++) {
            Boolean selected = imagesToFlash.get(i);
            if (null != selected && selected) {
                selectedImages.add(images.get(i));
            }
        }

        // Reverse the upload order when the firmware set matches this broker configuration
        if (selectedImages.size() > 1 && firmwareSet.matchesBrokerConfig(config)) {
            Collections.reverse(selectedImages);
        }
        return null;
    }

    //region Constructors
    TRDeviceFlashRequest() {
        super(null, null);
        resetDefaults();
    }
    //endregion Constructors
}
