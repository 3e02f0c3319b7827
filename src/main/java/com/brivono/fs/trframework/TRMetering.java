package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Represents a Metering instance.
 */
public final class TRMetering implements Parcelable, JsonSerializable {

    /**
     * The Android Parcelable mechanism finds CREATOR by reflection, so it looks unused to tooling.
     */
    @SuppressWarnings("unused")
    public static final Creator<TRMetering> CREATOR = new Creator<TRMetering>() {
        public TRMetering createFromParcel(Parcel parcel) { return new TRMetering(parcel);}
        public TRMetering[] newArray(int size) { return new TRMetering[size];}
    };

    private Long id;
    private Long meteringId;
    private Long fromOwnerId;
    private Long toOwnerId;
    private Integer amount;

    @Override
    public void fillFromJson(JSONObject json) {
        // The keys must match those in toJsonObject, since the parcel form is this JSON.
        setId(JsonUtil.optLong(json, "ID"));
        setMeteringId(JsonUtil.optLong(json, "Metering_ID"));
        setFromOwnerId(JsonUtil.optLong(json, "FromOwner_ID"));
        setToOwnerId(JsonUtil.optLong(json, "ToOwner_ID"));
        setAmount(JsonUtil.optInteger(json, "Amount"));
    }

    /**
     * Gets the metered amount of this metering instance.
     *
     * @return the metered amount.
     */
    public Integer getAmount() {
        return this.amount;
    }

    /**
     * Gets the source owner ID of this metering instance.
     *
     * @return the source owner ID.
     */
    public Long getFromOwnerId(){
        return this.fromOwnerId;
    }

    /**
     * Gets the ID of this metering instance.
     *
     * @return the ID of this metering instance.
     */
    public Long getId() {
        return this.id;
    }

    /**
     * Gets the ID of the metering this instance refers to.
     *
     * @return the ID of the metering this instance refers to.
     */
    public Long getMeteringId() {
        return this.meteringId;
    }

    /**
     * Gets the destination owner ID of this metering instance.
     *
     * @return the destination owner ID.
     */
    public Long getToOwnerId(){
        return this.toOwnerId;
    }

    /**
     * Sets the metered amount for this instance.
     *
     * @param amount the metered amount.
     */
    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    /**
     * Sets the ID of the source owner of this metering instance.
     *
     * @param id the ID of the source owner of this metering instance.
     */
    public void setFromOwnerId(Long id){
        this.fromOwnerId = id;
    }

    /**
     * Sets the ID of the metering instance.
     *
     * @param id ID of the metering instance.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Sets the reference ID for the metering instance.
     *
     * @param id a metering reference ID
     */
    public void setMeteringId(Long id) {
        this.meteringId = id;
    }

    /**
     * Sets the destination owner ID of this metering instance.
     *
     * @param id the destination owner ID.
     */
    public void setToOwnerId(Long id){
        this.toOwnerId = id;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtil.putValue(json, (Object) "ID", (Object) getId());
        JsonUtil.putValue(json, (Object) "Metering_ID", (Object) getMeteringId());
        JsonUtil.putValue(json, (Object) "FromOwner_ID", (Object) getFromOwnerId());
        JsonUtil.putValue(json, (Object) "ToOwner_ID", (Object) getToOwnerId());
        JsonUtil.putValue(json, (Object) "Amount", (Object) getAmount());
        return json;
    }

    @Override
    public String toString() {
        try {
            // Locale.US keeps number formatting independent of the device locale. Any formatting
            // failure falls back to Object.toString.
            return String.format(Locale.US, "Id: %d, MeteringId: %s, FromOwnerId: %s, ToOwnerId: %s, Amount: %s", id, meteringId, fromOwnerId, toOwnerId, amount);
        } catch (Exception e){
            return super.toString();
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Parceled as a single JSON string, so parceling and fillFromJson must agree on keys and
        // types.
        parcel.writeString(toJsonObject().toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private TRMetering(Parcel in) {
        // An unparsable string leaves every field null.
        JSONObject json = JsonUtil.parseObject(in.readString());
        if (json != null) {
            fillFromJson(json);
        }
    }
}
