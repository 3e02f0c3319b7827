/*
 * Holds an owner's contact details, two flags, a logo file path and a map from image names to
 * local file paths. An owner is built from OwnerData, with file names resolved through
 * SessionStore, or restored from JSON. It is parceled as one JSON string: writeToParcel uses
 * toJsonObject and the Parcel constructor uses restoreFromJson, so those two must use the same
 * keys and layout. The bitmap and delete methods act on the stored paths. The invalidate methods
 * only ask TRDatabase to mark cached entries for this owner id.
 */
package com.brivono.fs.trframework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides summary information for an owner.
 * */
public final class TROwner implements Parcelable {

    // region Properties

    private long id;
    private String name;
    private String systemCode;
    private String address;
    private String webUrl;
    private String email;
    private String phone;
    private Boolean inventoryOwner;
    private Boolean meteringRequired;
    private String logoPath;

    /**
     * The constant names are the JSON keys: they are passed directly when writing and through
     * name() when reading. Renaming a constant changes the stored format and breaks restoring JSON
     * written before the change.
     */
    private enum JsonKey {
        id,
        name,
        systemCode,
        address,
        webUrl,
        email,
        phone,
        IsInventoryOwner,
        MeteringRequired,
        logoPath,
        images
    }

    /**
     * Raw map from image name to resolved file path. Only String keys and values are put into it,
     * which the unchecked entry cast in toJsonObject relies on.
     */
    private final HashMap imageFiles = new HashMap();

    // endregion

    // region Parcelable

    TROwner() {
    }

    /**
     * Reads the single string that writeToParcel wrote. If parsing yields null, the owner keeps
     * its defaults: id 0, null strings and flags, and no images.
     */
    private TROwner(Parcel in) {
        JSONObject json = JsonUtil.parseObject(in.readString());
        if(json != null) {
            restoreFromJson(json);
        }
    }

    public static final Creator<TROwner> CREATOR = new Creator<TROwner>() {
        public TROwner createFromParcel(Parcel parcel) { return new TROwner(parcel);}
        public TROwner[] newArray(int size) { return new TROwner[size];}
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // endregion

    // region Owner properties

    /**
     * Returns the owners address.
     *
     * @return address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Returns the owners email.
     *
     * @return email.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Returns the owners id.
     *
     * @return id.
     */
    public long getId() {
        return id;
    }

    /**
     * Returns the filenames of any owner images.
     *
     * @return image names
     */
    public ArrayList<String> getImageNames() {
        // Copies the keys into a new list, so changing the result does not touch the map. The
        // order follows HashMap iteration, not the order images were added.
        return new ArrayList(imageFiles.keySet());
    }

    public Boolean getInventoryOwner() { return inventoryOwner; }
    public Boolean getMeteringRequired() { return meteringRequired; }

    /**
     * Returns the owners name.
     *
     * @return name.
     */
    public String getName() {
        return name;
    }

    /*
     * Returns the owners phone number.
     *
     * @return phone number.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Returns the owners system code.
     *
     * @return systemCode.
     */
    public String getSystemCode() {
        return systemCode;
    }

    /**
     * Returns the owners web URL.
     *
     * @return web URL.
     */
    public String getWebUrl() {
        return webUrl;
    }

    // endregion

    // region public methods

    /**
     * Deletes the locally stored file of the given owner image.
     *
     * @param imageFile img file to find & delete locally.
     * */
    public void deleteImage(String imageFile) {

        // An unknown name or a null path does nothing. The map entry is kept after the file is
        // deleted, so the name is still listed and loadImage then returns null.
        if (imageFiles.containsKey(imageFile)) {
            String filepath = (String)imageFiles.get(imageFile);
            if (filepath != null) {
                deleteFileAt(filepath);
            }
        }
    }

    /**
     * Deletes the locally stored owner logo file.
     * */
    public void deleteLogo() {
        // When logoPath is null, new File throws NullPointerException, which deleteFileAt catches
        // and logs.
        deleteFileAt(logoPath);
    }

    /**
     * Invalidates the owner image in the local cache.
     *
     * @param imageFile img file to invalidate locally.
     * */
    public void invalidateImage(String imageFile) {
        // Only the database entry keyed by this owner id and image name is affected; the local
        // file and imageFiles stay as they are.
        TRDatabase.sharedInstance().invalidateOwnerImage(id, imageFile);
    }

    /**
     * Invalidates the owner logo in the local cache.
     * */
    public void invalidateLogo() {
        TRDatabase.sharedInstance().invalidateOwnerLogo(id);
    }

    /**
     * Loads an image associated with the owner.
     *
     * @param fileName name of the file
     * @return the image
     */
    public Bitmap loadImage(String fileName) {
        // Stays null when the name is unknown, the path is null, BitmapFactory cannot decode the
        // file, or an exception is logged.
        Bitmap bitmap = null;

        try {
            if (imageFiles.containsKey(fileName)) {
                String filepath = (String)imageFiles.get(fileName);
                if (filepath != null) {
                    Logger2.debug(TROwner.class, "loadImage", "Loading bitmap for owner image: " + fileName + ", filepath: " + filepath);
                    bitmap = BitmapFactory.decodeFile(filepath);
                    if (bitmap == null) {
                        Logger2.debug(TROwner.class, "loadImage", "Unable to load image for: " + fileName);
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.error(TROwner.class, "loadImage", ex);
        }

        return bitmap;
    }

    /**
     * Loads the logo associated with the owner.
     *
     * @return logo image
     */
    public Bitmap loadLogo() {
        Bitmap bitmap = null;

        try {
            // A null logoPath returns null without attempting a decode.
            if (logoPath != null) {
                bitmap = BitmapFactory.decodeFile(logoPath);
            }
        } catch (Exception ex) {
            Logger2.error(TROwner.class, "loadLogo", ex);
        }

        return bitmap;
    }

    @Override
    public String toString() {
        try {
            // If formatting throws, the fallback is Object's default toString.
            return String.format(Locale.US, "Id: %d, Name: %s, SystemCode: %s, Address: %s, WebUrl: %s, Email: %s, Phone: %s, IsInventoryOwner: %s, MeteringRequired: %s", id, name, systemCode, address, webUrl, email, phone, inventoryOwner, meteringRequired);
        } catch (Exception e){
            return super.toString();
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(toJsonObject().toString());
    }

    /**
     * Image entries become an array of small objects because names are arbitrary strings. For
     * example, a map {"front" → "a.png"} is written as images: [{"key":"front","val":"a.png"}],
     * which restoreFromJson reads back.
     */
    JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtil.putValue(json, JsonKey.id, id);
        JsonUtil.putValue(json, JsonKey.name, name);
        JsonUtil.putValue(json, JsonKey.systemCode, systemCode);
        JsonUtil.putValue(json, JsonKey.address, address);
        JsonUtil.putValue(json, JsonKey.webUrl, webUrl);
        JsonUtil.putValue(json, JsonKey.email, email);
        JsonUtil.putValue(json, JsonKey.phone, phone);
        JsonUtil.putValue(json, JsonKey.IsInventoryOwner, inventoryOwner);
        JsonUtil.putValue(json, JsonKey.MeteringRequired, meteringRequired);
        JsonUtil.putValue(json, JsonKey.logoPath, logoPath);
        JSONArray images = new JSONArray();

        // Unchecked view of the raw map; it holds because only strings are ever put into it.
        Set<HashMap.Entry<String,String>> entries = imageFiles.entrySet();
        for (HashMap.Entry<String,String> entry : entries) {
            JSONObject obj = new JSONObject();
            JsonUtil.putValue(obj, (Object) "key", (Object) entry.getKey());
            JsonUtil.putValue(obj, (Object) "val", (Object) entry.getValue());
            images.put(obj);
        }
        JsonUtil.putValue(json, JsonKey.images, images);
        return json;
    }

    // endregion

    // region private methods

    TROwner(OwnerData owner) {
        this.id = owner.getOwnerId();
        this.name = owner.getName();
        this.systemCode = owner.getSystemCode();
        this.address = owner.getAddress();
        this.webUrl = owner.getWebUrl();
        this.email = owner.getEmail();
        this.phone = owner.getPhone();
        this.inventoryOwner = owner.getIsInventoryOwner();
        this.meteringRequired = owner.getMeteringRequired();
        // The logo name is resolved to a path once, here. loadLogo and deleteLogo later use the
        // stored path as is.
        this.logoPath = SessionStore.resolveFilePath(owner.getLogoFileName());

        // A source whose resolved path is null is skipped, so it never appears in getImageNames.
        // When two sources share a name, the later one overwrites the earlier path.
        imageFiles.clear();
        ArrayList<OwnerImageSource> imageSources = owner.images;
        if (imageSources != null) {
            for (OwnerImageSource source: imageSources) {
                String filepath = SessionStore.resolveFilePath(source.getImageFileName());
                if (filepath != null) {
                    imageFiles.put(source.name, filepath);
                }
            }
        }
    }

    /**
     * Inverse of toJsonObject. The map is cleared before refilling, so a restore replaces the
     * images rather than merging them. An entry missing either "key" or "val" is dropped.
     */
    void restoreFromJson(JSONObject json) {
        this.id = JsonUtil.optLong(json, JsonKey.id.name());
        this.name = JsonUtil.optString(json, JsonKey.name.name());
        this.systemCode = JsonUtil.optString(json, JsonKey.systemCode.name());
        this.address = JsonUtil.optString(json, JsonKey.address.name());
        this.webUrl = JsonUtil.optString(json, JsonKey.webUrl.name());
        this.email = JsonUtil.optString(json, JsonKey.email.name());
        this.phone = JsonUtil.optString(json, JsonKey.phone.name());
        this.inventoryOwner = JsonUtil.optBoolean(json, JsonKey.IsInventoryOwner.name());
        this.meteringRequired = JsonUtil.optBoolean(json, JsonKey.MeteringRequired.name());
        this.logoPath = JsonUtil.optString(json, JsonKey.logoPath.name());

        ArrayList<JSONObject> list = JsonUtil.toJsonObjectList(JsonUtil.optJsonArray(json, JsonKey.images.name()));
        imageFiles.clear();
        // A null list leaves the owner with no images.
        if (list != null) {
            for (JSONObject obj: list) {
                String key = JsonUtil.optString(obj, "key");
                String val = JsonUtil.optString(obj, "val");
                if (key != null && val != null) {
                    imageFiles.put(key, val);
                }
            }
        }
    }

    /**
     * The delete result is only logged, and any exception is logged and swallowed, so callers of
     * deleteImage and deleteLogo never learn whether the file was removed.
     */
    private void deleteFileAt(String filepath) {
        try {
            File file = new File(filepath);
            boolean deleted = file.delete();
            Logger2.debug(TROwner.class, "deleteFile", "delete file " + file.getAbsolutePath() + " returned " + deleted);
        } catch (Exception e) {
            Logger2.error(TROwner.class, "deleteFile", e);
        }
    }

    // endregion
}
