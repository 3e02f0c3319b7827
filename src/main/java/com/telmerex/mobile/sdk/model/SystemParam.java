/*
 * Parses a named parameter from JSON. A known system parameter has its value type checked against
 * its name, while a custom parameter only has its name stored.
 */
package com.telmerex.mobile.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemParam {
    private SystemParamName name;
    private String customName;
    private ParamValue value;

    /**
     * Checks that the value type fits the name, e.g. displayName needs a string, vcp a long and
     * icon a base64 string. A null name fails, but a null value, or one without exactly one field
     * set, passes unchecked.
     */
    private boolean isValueTypeValid() {
        final SystemParamName name = this.getName();
        if (name == null) {
            return false;
        }

        final ParamValue value = this.getValue();

        if ((value == null) || !value.hasSingleValue()) {
            return true;
        }

        switch (name) {
            case displayName:
            case description:
                return value.getStringValue() != null;

            case rfInterfaceHceEnabled:
            case rfInterfaceBleEnabled:
            case vcp:
                return value.getLongValue() != null;

            case icon:
                return value.getBase64BinaryValue() != null;
            default:
                return false;
        }
    }

    public void setName(SystemParamName name) { this.name = name; }

    public void setCustomName(String name) {
        this.customName = name;
    }

    public SystemParamName getName() { return this.name; }

    public String getCustomName() {
        return this.customName;
    }

    public ParamValue getValue() { return  this.value; }

    public void setValue(ParamValue value) { this.value = value;}

    /**
     * Parse JSON object and fill in params
     * @param jsonObject object containing param data (name, value...)
     * @return Filled SystemParam object
     * @throws JSONException When invalid or insufficient data is detected
     */
    public static SystemParam fromJson(JSONObject jsonObject) throws JSONException {
        SystemParam param = new SystemParam();

        // The value is parsed first from the same object, so a value with several fields set fails
        // before the name is examined.
        ParamValue paramValue = ParamValue.fromJson(jsonObject);

        param.setValue(paramValue);

        // systemParamName wins when both name keys are present, and customParamName is then
        // ignored.
        if (jsonObject.has("systemParamName")) {
            String paramName = jsonObject.getString("systemParamName");

            if (isValidSystemParamName(paramName)) {
                param.setName(SystemParamName.valueOf(paramName));
            } else {
                throw new JSONException("Invalid system param name found");
            }

            // Runs after the name is set, so getName() is non-null when the error message is
            // built.
            if (!param.isValueTypeValid()) {
                throw new JSONException("Invalid value type for system param " + param.getName().name());
            }
        } else if (jsonObject.has("customParamName")) {
            // Custom parameters skip the value type check, so an empty value or any single value
            // is accepted.
            param.setCustomName(jsonObject.getString("customParamName"));

        } else {
            throw new JSONException("No system param or custom param name found");
        }

        return param;

    }

    /**
     * Any exception from valueOf, such as the one for an unknown name, becomes false.
     */
    private static boolean isValidSystemParamName(String name) {
        try {
            //noinspection ResultOfMethodCallIgnored
            SystemParamName.valueOf(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
