/*
 * Models one weekly access window for a slot: a start and an end in minutes from midnight, an
 * enabled flag and seven day flags. decodeFrom and encodeTo convert it to and from a three-byte
 * record (start, end, day mask), with times stored in 15-minute units. toJsonObject and
 * fillFromJsonObject carry the same fields through JSON, and fromJsonArray builds lists with them.
 * Setters take an hour and a minute, getters split minutes back into hours and minutes, and
 * validate reports range, order and day errors against a named API.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DKTimedAccess {

    /**
     * fillFromJsonObject reads each value by the constant's name(), so renaming a constant changes
     * which key is read and older JSON would fall back to the defaults.
     */
    private enum JsonKey {
        slotIndex,
        startTime,
        enabled,
        endTime,
        sundayEnabled,
        mondayEnabled,
        tuesdayEnabled,
        wednesdayEnabled,
        thursdayEnabled,
        fridayEnabled,
        saturdayEnabled,
    }

    /**
     * slotIndex of the timed access slot.
     */
    int slotIndex = 0;

    /**
     * whether or not this timed access slot is enabled.
     */
    boolean enabled = false;

    /**
     * start time (from midnight) in minutes. Supports resolution of 15 minutes.
     */
    int startTime = 0;

    /**
     * ending time in minutes from midnight. Supports resolution of 15 minutes.
     */
    int endTime = 0;

    /**
     * Sunday is enabled for timed access.
     */
    boolean sundayEnabled = false;

    /**
     * Monday is enabled for timed access.
     */
    boolean mondayEnabled = false;

    /**
     * Tuesday is enabled for timed access.
     */
    boolean tuesdayEnabled = false;

    /**
     * Wednesday is enabled for timed access.
     */
    boolean wednesdayEnabled = false;

    /**
     * Thursday is enabled for timed access.
     */
    boolean thursdayEnabled = false;

    /**
     * Friday is enabled for timed access.
     */
    boolean fridayEnabled = false;

    /**
     * Saturday is enabled for timed access.
     */
    boolean saturdayEnabled = false;

    /**
     * decodeFrom never reads an index, so outside JSON this constructor is the only way a slot
     * gets a nonzero slotIndex.
     */
    DKTimedAccess(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    DKTimedAccess() {
    }

    /**
     * Reads data[offset] through data[offset + 2] and returns 3, the number of bytes consumed, so
     * a caller can step through consecutive slot records.
     */
    int decodeFrom(byte[] data, int offset) {
        final int timeStart = offset;
        final int timeEnd = offset + 1;
        final int daysOfWeek = offset + 2;

        final int intTimeStart = ByteUtil.readByte(data, timeStart);
        final int intTimeEnd = ByteUtil.readByte(data, timeEnd);
        final int intDayOfWeek = ByteUtil.readByte(data, daysOfWeek);

        // Each time byte counts 15-minute steps: a byte of 34 gives 510 minutes, which
        // getStartHour and getStartMinute show as 8 and 30.
        this.startTime = intTimeStart * 15;
        this.endTime = intTimeEnd * 15;

        // Each day is tested with the same value that encodeTo sets for that day, so decoding an
        // encodeTo result gives back the same day flags.
        this.sundayEnabled = ByteUtil.hasBit(intDayOfWeek, 2);
        this.mondayEnabled = ByteUtil.hasBit(intDayOfWeek, 4);
        this.tuesdayEnabled = ByteUtil.hasBit(intDayOfWeek, 8);
        this.wednesdayEnabled = ByteUtil.hasBit(intDayOfWeek, 16);
        this.thursdayEnabled = ByteUtil.hasBit(intDayOfWeek, 32);
        this.fridayEnabled = ByteUtil.hasBit(intDayOfWeek, 64);
        this.saturdayEnabled = ByteUtil.hasBit(intDayOfWeek, 1);

        // An all-zero record means an unused slot, and any nonzero byte marks the slot enabled.
        // encodeTo writes exactly this all-zero record for a disabled slot.
        if (intTimeStart == 0 && intTimeEnd == 0 && intDayOfWeek == 0){
            this.enabled = false;
        }
        else{
            this.enabled = true;
        }

        return 3;
    }

    /**
     * Writes start, end and day mask at offset and returns the sum of the counts that
     * ByteUtil.writeByte reports.
     */
    int encodeTo(byte[] buffer, int offset) {
        int encodedDays = 0;
        encodedDays = ByteUtil.setBit(encodedDays, 2, sundayEnabled);
        encodedDays = ByteUtil.setBit(encodedDays, 4, mondayEnabled);
        encodedDays = ByteUtil.setBit(encodedDays, 8, tuesdayEnabled);
        encodedDays = ByteUtil.setBit(encodedDays, 16, wednesdayEnabled);
        encodedDays = ByteUtil.setBit(encodedDays, 32, thursdayEnabled);
        encodedDays = ByteUtil.setBit(encodedDays, 64, fridayEnabled);
        encodedDays = ByteUtil.setBit(encodedDays, 1, saturdayEnabled);

        // Integer division drops any remainder: 8:40 is 520 minutes and is stored as 34, which
        // decodes back as 510, or 8:30.
        final int encodedStartTime = startTime / 15;
        final int encodedEndTime = endTime / 15;

        // A disabled slot is written as zeros whatever its stored times and days, which is what
        // the all-zero check in decodeFrom expects.
        final int startTimeValue = enabled ? encodedStartTime : 0;
        final int endTimeValue = enabled ? encodedEndTime : 0;
        final int daysValue = enabled ? encodedDays : 0;

        int writeIndex = offset;
        int bytesWritten = ByteUtil.writeByte(buffer, writeIndex, startTimeValue);
        // Each next index is offset plus the running byte count, so the bytes land in the order
        // start, end, days.
        writeIndex = offset + bytesWritten;
        bytesWritten += ByteUtil.writeByte(buffer, writeIndex, endTimeValue);
        writeIndex = offset + bytesWritten;
        bytesWritten += ByteUtil.writeByte(buffer, writeIndex, daysValue);

        return bytesWritten;
    }

    /**
     * Equality covers start, end and the seven day flags only. slotIndex and enabled are not
     * compared, so two slots at different indices with the same schedule are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof DKTimedAccess)) return false;

        DKTimedAccess other = (DKTimedAccess)obj;
        return
                this.startTime == other.startTime &&
                this.endTime == other.endTime &&
                this.sundayEnabled == other.sundayEnabled &&
                this.mondayEnabled == other.mondayEnabled &&
                this.tuesdayEnabled == other.tuesdayEnabled &&
                this.wednesdayEnabled == other.wednesdayEnabled &&
                this.thursdayEnabled == other.thursdayEnabled &&
                this.fridayEnabled == other.fridayEnabled &&
                this.saturdayEnabled == other.saturdayEnabled;
    }

    /**
     * Hours and minutes are split from minutes since midnight: 1050 gives 17 and 30.
     */
    public int getEndHour() {
        return endTime / 60;
    }

    public int getEndMinute() {
        return endTime % 60;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public int getStartHour() {
        return startTime / 60;
    }

    public int getStartMinute() {
        return startTime % 60;
    }

    /**
     * Whether or not the slot is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether or not timed access is enabled on Friday.
     */
    public boolean isFridayEnabled() {
        return fridayEnabled;
    }

    /**
     * Whether or not timed access is enabled on Monday.
     */
    public boolean isMondayEnabled() {
        return mondayEnabled;
    }

    /**
     * Whether or not timed access is enabled on Saturday.
     */

    public boolean isSaturdayEnabled() {
        return saturdayEnabled;
    }

    /**
     * Whether or not timed access is enabled on Sunday.
     */
    public boolean isSundayEnabled() {
        return sundayEnabled;
    }

    /**
     * Whether or not timed access is enabled on Thursday.
     */
    public boolean isThursdayEnabled() {
        return thursdayEnabled;
    }

    /**
     * Whether or not timed access is enabled on Tuesday.
     */
    public boolean isTuesdayEnabled() {
        return tuesdayEnabled;
    }

    /**
     * Whether or not timed access is enabled on Wednesday.
     */
    public boolean isWednesdayEnabled() {
        return wednesdayEnabled;
    }

    /**
     * Get the enabled days of the week in a human readable format, i.e. "Mon, Tue, Wed, Thur, Fri".
     * @return a comma separated list of the enabled days of the week.
     */
    public String readableDaysOfWeek() {
        // A disabled slot reads "Disabled". An enabled slot lists its days from Monday through
        // Sunday, or "None" when no day flag is set, joined with ", ".
        if (enabled == false) return "Disabled";

        ArrayList<String> days = new ArrayList<>();
        if (mondayEnabled) days.add("Mon");
        if (tuesdayEnabled) days.add("Tue");
        if (wednesdayEnabled) days.add("Wed");
        if (thursdayEnabled) days.add("Thur");
        if (fridayEnabled) days.add("Fri");
        if (saturdayEnabled) days.add("Sat");
        if (sundayEnabled) days.add("Sun");

        if (days.isEmpty()) days.add("None");

        return ArgumentValidator.joinStrings(ArgumentValidator.listToArray(days), ", ");
    }

    /**
     * Set whether or not this slot is enabled.
     * @param enabled whether or not this slot is enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * No range check happens here. 24:00 gives 1440, the upper bound that validate still accepts,
     * and only validate catches values out of range.
     */
    public void setEndTime(int hour, int minute) {
        endTime = (hour * 60) + minute;
    }

    public void setFridayEnabled(boolean fridayEnabled) {
        this.fridayEnabled = fridayEnabled;
    }

    public void setMondayEnabled(boolean mondayEnabled) {
        this.mondayEnabled = mondayEnabled;
    }

    public void setSaturdayEnabled(boolean saturdayEnabled) {
        this.saturdayEnabled = saturdayEnabled;
    }

    /**
     * Same formula as setEndTime: 8 and 30 give 510.
     */
    public void setStartTime(int hour, int minute) {
        startTime = (hour * 60) + minute;
    }

    public void setSundayEnabled(boolean sundayEnabled) {
        this.sundayEnabled = sundayEnabled;
    }

    public void setThursdayEnabled(boolean thursdayEnabled) {
        this.thursdayEnabled = thursdayEnabled;
    }

    public void setTuesdayEnabled(boolean tuesdayEnabled) {
        this.tuesdayEnabled = tuesdayEnabled;
    }

    public void setWednesdayEnabled(boolean wednesdayEnabled) {
        this.wednesdayEnabled = wednesdayEnabled;
    }

    @Override
    public String toString() {
        try {
            // Minutes are printed without padding, so 480 shows as 8:0. Any exception while
            // building the text falls back to Object's toString.
            if (isEnabled()) {
                return
                        "Start " + getStartHour() + ":" + getStartMinute() +
                                ", End " + getEndHour() + ":" + getEndMinute() +
                                " Days: " + readableDaysOfWeek();
            }
            return "Disabled";
        }
        catch (Exception ex) {
            return super.toString();
        }
    }

    /**
     * Returns null when the slot is disabled or passes every check. Otherwise it returns the error
     * from the first check that fails, in this order: start within 0 to 1440, end within that
     * range, start before end, at least one day. For example, start 600 and end 540 pass both
     * range checks and fail on order.
     */
    TRError validate(String api) {
        if (enabled == false) return null;
        if (startTime < 0 || startTime > 1440) {
            return TRError.invalidApiCall(api, String.format(Locale.US, "startTime (%d) at index %d must be between %d and %d", startTime, slotIndex, 0, 1440));
        }
        if (endTime < 0 || endTime > 1440) {
            return TRError.invalidApiCall(api, String.format(Locale.US, "endTime (%d) at index %d must be between %d and %d", endTime, slotIndex, 0, 1440));
        }
        if (startTime >= endTime) {
            return TRError.invalidApiCall(api, String.format(Locale.US, "startTime (%d) at index %d must be less than endTime (%d)", startTime, slotIndex, endTime));
        }

        boolean daysEnabled =
                mondayEnabled ||
                tuesdayEnabled ||
                wednesdayEnabled ||
                thursdayEnabled ||
                fridayEnabled ||
                saturdayEnabled ||
                sundayEnabled;
        if (daysEnabled) return null;
        return TRError.invalidApiCall(api, String.format(Locale.US, "index %d must have at least one access day enabled", slotIndex));
    }

    /**
     * Writes all eleven fields, including slotIndex and enabled, so a JSON round trip keeps more
     * than the three bytes of decodeFrom do.
     */
    JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtil.<Integer>put(json, JsonKey.slotIndex, slotIndex);
        JsonUtil.<Boolean>put(json, JsonKey.enabled, enabled);
        JsonUtil.<Integer>put(json, JsonKey.startTime, startTime);
        JsonUtil.<Integer>put(json, JsonKey.endTime, endTime);
        JsonUtil.<Boolean>put(json, JsonKey.sundayEnabled, sundayEnabled);
        JsonUtil.<Boolean>put(json, JsonKey.mondayEnabled, mondayEnabled);
        JsonUtil.<Boolean>put(json, JsonKey.tuesdayEnabled, tuesdayEnabled);
        JsonUtil.<Boolean>put(json, JsonKey.wednesdayEnabled, wednesdayEnabled);
        JsonUtil.<Boolean>put(json, JsonKey.thursdayEnabled, thursdayEnabled);
        JsonUtil.<Boolean>put(json, JsonKey.fridayEnabled, fridayEnabled);
        JsonUtil.<Boolean>put(json, JsonKey.saturdayEnabled, saturdayEnabled);
        return json;
    }

    /**
     * Missing keys fall back to 0 or false, so an empty object yields a disabled slot at index 0
     * with no days.
     */
    void fillFromJsonObject(JSONObject json) {
        this.slotIndex = JsonUtil.getInt(json, JsonKey.slotIndex.name(), 0);
        this.enabled = JsonUtil.get(json, JsonKey.enabled.name(), false);
        this.startTime = JsonUtil.getInt(json, JsonKey.startTime.name(), 0);
        this.endTime = JsonUtil.getInt(json, JsonKey.endTime.name(), 0);
        this.sundayEnabled = JsonUtil.get(json, JsonKey.sundayEnabled.name(), false);
        this.mondayEnabled = JsonUtil.get(json, JsonKey.mondayEnabled.name(), false);
        this.tuesdayEnabled = JsonUtil.get(json, JsonKey.tuesdayEnabled.name(), false);
        this.wednesdayEnabled = JsonUtil.get(json, JsonKey.wednesdayEnabled.name(), false);
        this.thursdayEnabled = JsonUtil.get(json, JsonKey.thursdayEnabled.name(), false);
        this.fridayEnabled = JsonUtil.get(json, JsonKey.fridayEnabled.name(), false);
        this.saturdayEnabled = JsonUtil.get(json, JsonKey.saturdayEnabled.name(), false);
    }

    /**
     * A null array gives an empty list. If reading any element throws, the loop stops and the
     * slots parsed before it are still returned.
     */
    static ArrayList<DKTimedAccess> fromJsonArray(JSONArray array) {
        final ArrayList<DKTimedAccess> result = new ArrayList<>();
        if (array == null) return result;
        try {
            for (int i = 0; i < array.length(); ++i) {
                final JSONObject jsonObject = array.getJSONObject(i);
                DKTimedAccess obj = new DKTimedAccess();
                obj.fillFromJsonObject(jsonObject);
                result.add(obj);
            }
        }
        catch (Exception ex) {
            // no-op
        }
        return result;
    }
}
