/*
 * Wraps one MemberConfig. The field has the same name as its type, and where both could apply,
 * Java reads the name as the field.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class MemberConfigResult extends BaseVO {

    private MemberConfig MemberConfig;

    public MemberConfig getMemberConfig() {
        return MemberConfig;
    }

    public void setMemberConfig(MemberConfig value) {
        MemberConfig = value;
    }
}
