/*
 * Pairs a title code with its description text, for use as a selectable option.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class TitleOption extends BaseVO {

    /**
     * Code
     */
    private String Code;

    /**
     * Description
     */
    private String Description;

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }
}
