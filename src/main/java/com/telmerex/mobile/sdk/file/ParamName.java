/*
 * Names a parameter either by a SystemParam constant or by a custom string, and pairs that name
 * with a MetaValue. Two flags record which kind of name is set. fromData and fromJson each set at
 * most one of them, and toJson writes only the name the flags pick. An instance is built from a
 * model SystemParam by fromData or from JSON by fromJson, and written back with toJson.
 */
package com.telmerex.mobile.sdk.file;

import org.json.JSONException;
import org.json.JSONObject;



public final class ParamName {
    /**
     * These defaults mean an instance with neither flag set has systemParam unknown, an empty
     * custom name and an emptyValue value.
     */
    private SystemParam systemParam = SystemParam.unknown;
    private String customParamName = "";
    private MetaValue value = new MetaValue();
    private boolean hasSystemParam = false;
    private boolean hasCustomParam = false;

    public String getCustomParamName() {
        return this.customParamName;
    }

    public SystemParam getSystemParam() {
        return this.systemParam;
    }

    public MetaValue getValue() {
        return this.value;
    }

    public boolean isCustomParam() {
        return this.hasCustomParam;
    }

    public boolean isSystemParam() {
        return this.hasSystemParam;
    }

    @Override
    public boolean equals(Object instance) {
        if (this == instance) {
            return true;
        }
        if (instance == null || ParamName.class != instance.getClass()) {
            return false;
        }
        ParamName other = (ParamName) instance;

        // All five fields take part here, matching hashCode.
        if (this.hasSystemParam != other.hasSystemParam) {
            return false;
        }
        if (this.hasCustomParam != other.hasCustomParam) {
            return false;
        }
        if (this.systemParam != other.systemParam) {
            return false;
        }
        if (this.customParamName != null ? !this.customParamName.equals(other.customParamName) : other.customParamName != null) {
            return false;
        }
        // Delegates to MetaValue.equals, which compares the three stored values and not their type
        // tag.
        if (this.value != null) {
            return this.value.equals(other.value);
        }
        if (other.value == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when exactly one of the two name kinds is set; false when neither or both are.
     */
    public boolean isSingleParam() {
        return this.hasSystemParam ^ this.hasCustomParam;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = (this.systemParam == null) ? 0 : this.systemParam.hashCode();
        result += 11563;
        result = prime * result + ((this.customParamName == null) ? 0 : this.customParamName.hashCode());
        result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
        result = prime * result + (this.hasSystemParam ? 1 : 0);
        result = prime * result + (this.hasCustomParam ? 1 : 0);
        return result;
    }

    public static JSONObject toJson(ParamName instance) throws JSONException {
        JSONObject json = new JSONObject();
        if (instance.value != null) {
            json.put("value", MetaValue.toJson(instance.value));
        }
        // The system name wins when both flags are set; with neither flag set, only the value is
        // written.
        if (instance.isSystemParam()) {
            json.put("systemParamName", instance.systemParam);
        } else if (instance.isCustomParam()) {
            json.put("customParamName", instance.customParamName);
        }
        return json;
    }
    public static ParamName fromJson(JSONObject json) throws JSONException {
        ParamName instance = new ParamName();
        instance.hasSystemParam = false;
        instance.hasCustomParam = false;
        if (json.has("value")) {
            instance.value = MetaValue.fromJson(json.getJSONObject("value"));
        }
        // A systemParamName key takes precedence, and customParamName is read only when it is
        // absent. With neither key, both flags stay false.
        if (json.has("systemParamName")) {
            // SystemParam.valueOf matches constant names, which equal the labels toJson writes;
            // any other text throws IllegalArgumentException.
            instance.systemParam = SystemParam.valueOf(json.getString("systemParamName"));
            instance.hasSystemParam = true;
        } else if (json.has("customParamName")) {
            instance.customParamName = json.getString("customParamName");
            instance.hasCustomParam = true;
        }
        return instance;
    }

    public static ParamName fromData(com.telmerex.mobile.sdk.model.SystemParam param) {
        ParamName instance = new ParamName();
        // A missing model value still yields a MetaValue, of type emptyValue.
        if (param.getValue() != null) {
            instance.value = MetaValue.fromData(param.getValue());
        } else {
            instance.value = new MetaValue();
        }
        if (param.getName() != null) {
            // Maps each model name to the file-package constant of the same name. Any other model
            // constant becomes unknown but still counts as a system param.
            switch (param.getName()) {
                case displayName:
                    instance.systemParam = com.telmerex.mobile.sdk.file.SystemParam.displayName; break;
                case icon:
                    instance.systemParam = com.telmerex.mobile.sdk.file.SystemParam.icon; break;
                case description:
                    instance.systemParam = com.telmerex.mobile.sdk.file.SystemParam.description; break;
                case vcp:
                    instance.systemParam = com.telmerex.mobile.sdk.file.SystemParam.vcp; break;
                case rfInterfaceBleEnabled:
                    instance.systemParam = com.telmerex.mobile.sdk.file.SystemParam.rfInterfaceBleEnabled; break;
                case rfInterfaceHceEnabled:
                    instance.systemParam = com.telmerex.mobile.sdk.file.SystemParam.rfInterfaceHceEnabled; break;
                default:
                    instance.systemParam = com.telmerex.mobile.sdk.file.SystemParam.unknown;
            }
            instance.hasSystemParam = true;
            instance.hasCustomParam = false;
        } else if (param.getCustomName() != null) {
            instance.customParamName = param.getCustomName();
            instance.hasSystemParam = false;
            instance.hasCustomParam = true;
        }
        return instance;
    }
}
