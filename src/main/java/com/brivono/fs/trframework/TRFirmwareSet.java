/*
 * Wraps the firmware set of a device: its descriptive strings, a guid and an ordered list of
 * TRFirmwareImage entries. It is built from a FirmwareSet or rebuilt from JSON. Parceling goes
 * through the jsonConverter in both directions, so the keys written in toJson and read in fromJson
 * must stay paired. matchesBrokerConfig compares the images against a broker's component versions.
 * getFirmwareVersionSummary turns the image list into one display string.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The firmware set in the context of a device.
 * */
public final class TRFirmwareSet implements Parcelable {

    public static final String SOURCE_SERVER = "Server";
    public static final String SOURCE_SIDELOAD = "SideLoad";

    // region ParcelCreator

    static final JsonSerializer jsonConverter = new JsonSerializer() {
        @Override
        JSONObject toJson(Object object) {
            // Casts the argument and hands it to the typed overload below, so any argument that is
            // not a TRFirmwareSet throws ClassCastException.
            return toJson((TRFirmwareSet)object);
        }

        @Override
        TRFirmwareSet fromJson(JSONObject jsonObject) {
            // Each key read here matches a key written by the typed toJson; renaming one side
            // without the other loses that field on a parcel round trip.
            TRFirmwareSet set = new TRFirmwareSet();
            set.name = JsonUtil.optString(jsonObject, "name");
            set.version = JsonUtil.optString(jsonObject, "version");
            set.source = JsonUtil.optString(jsonObject, "source");
            set.product = JsonUtil.optString(jsonObject, "product");
            set.guid = JsonUtil.optString(jsonObject, "guid");
            set.images.clear();
            JSONArray array = JsonUtil.optJsonArray(jsonObject, "images");
            // Images come back in array order, which is the order toJsonArray wrote them, so the
            // list order survives a round trip.
            set.images.addAll(TRFirmwareImage.serializer.fromJsonArray(array));
            return set;
        }

        JSONObject toJson(TRFirmwareSet set) {
            JSONObject jsonObject = new JSONObject();
            JsonUtil.putValue(jsonObject, (Object) "name", (Object) set.name);
            JsonUtil.putValue(jsonObject, (Object) "version", (Object) set.version);
            JsonUtil.putValue(jsonObject, (Object) "source", (Object) set.source);
            JsonUtil.putValue(jsonObject, (Object) "product", (Object) set.product);
            JsonUtil.putValue(jsonObject, (Object) "guid", (Object) set.guid);
            JSONArray array = TRFirmwareImage.serializer.toJsonArray(set.images);
            JsonUtil.putValue(jsonObject, (Object) "images", (Object) array);
            return jsonObject;
        }
    };

    public static final Creator<TRFirmwareSet> CREATOR = new Creator<TRFirmwareSet>() {
        // Reading delegates to the same converter that writeToParcel uses, so the parcel payload
        // is whatever jsonConverter produces.
        public TRFirmwareSet createFromParcel(Parcel parcel) { return (TRFirmwareSet) jsonConverter.readFromParcel(parcel);}
        public TRFirmwareSet[] newArray(int size) { return new TRFirmwareSet[size];}
    };

    // endregion

    // region properties

    private String name;

    private String version;

    private String source;

    private String product;

    /**
     * Package-private, unlike the other fields, and it has no public getter in this class.
     */
    String guid;

    private final ArrayList<TRFirmwareImage> images = new ArrayList<>();

    // endregion

    TRFirmwareSet() { }

    TRFirmwareSet(FirmwareSet set) {
        name = set.getDescription();
        version = set.getVersion();
        source = set.getSource();
        product = set.getProduct();
        guid = set.getGuid();
        images.clear();
        // The raw image list is cast and each FirmwareImage is wrapped in a new TRFirmwareImage,
        // keeping the source order.
        for (FirmwareImage fi: (ArrayList<FirmwareImage>) set.getImages()) {
            images.add(new TRFirmwareImage(fi));
        }
    }

    // region properties

    public ArrayList<TRFirmwareImage> getImages() {
        // Returns the live list, not a copy, so callers that add or remove entries change this
        // set.
        return images;
    }

    public String getName() {
        return StringUtil.stringOrEmpty(name);
    }

    public String getProduct() {
        return StringUtil.stringOrEmpty(product);
    }

    public String getSource() {
        return StringUtil.stringOrEmpty(source);
    }

    public String getVersion() {
        return StringUtil.stringOrEmpty(version);
    }

    // endregion

    // region public methods

    boolean matchesBrokerConfig(TRBrokerConfig brokerConfig) {
        boolean matches = true;
        // Checks every broker version against every image with the same component index. The
        // result stays true only if each such pair passes versionMatchesImage. With no pairs at
        // all, for example broker indexes 1 and 2 against image index 3, it returns true.
        for (TRComponentVersion version: (ArrayList<TRComponentVersion>) brokerConfig.versions) {
            for (TRFirmwareImage im: images) {
                if (version.getComponentIndex() == im.componentVersion.getComponentIndex()) {
                    matches &= versionMatchesImage(version, im);
                }
            }
        }
        return matches;
    }

    public String getFirmwareVersionSummary() {
        ArrayList<String> names = new ArrayList<>();
        // One name per image, in list order, joined by single spaces, so two images yield "nameA
        // nameB".
        for (TRFirmwareImage image: images) {
            names.add(image.getComponentName());
        }
        return ArgumentValidator.joinStrings(ArgumentValidator.listToArray(names), " ");
    }

    // endregion

    // region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        jsonConverter.writeToParcel(this, parcel, i);
    }

    // endregion

    // region private methods

    private boolean versionMatchesImage(TRComponentVersion v, TRFirmwareImage image) {
        // Gives false when either side or the image's component version is null; otherwise the
        // result is isNewerThan called on the broker version.
        if (v != null && image != null && image.componentVersion != null) {
            return v.isNewerThan(image.componentVersion);
        }

        return false;
    }

    // endregion
}
