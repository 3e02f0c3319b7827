/*
 * Holds a member's first and last name, loyalty level, loyalty amount and edit link, all as
 * strings. It can be built empty and filled through setters, or filled at once through the
 * five-argument constructor.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class MemberDetail extends BaseVO {
    private static final long serialVersionUID = 1L;

    private String MemberFirstName;
    private String MemberLastName;
    private String MemberLoyaltyLevel;
    /**
     * The loyalty amount is a String, so any arithmetic on it needs parsing first.
     */
    private String MemberLoyaltyAmount;
    private String MemberEditLink;

    public String getMemberFirstName() {
        return MemberFirstName;
    }

    public void setMemberFirstName(String memberFirstName) {
        MemberFirstName = memberFirstName;
    }

    public String getMemberLastName() {
        return MemberLastName;
    }

    public void setMemberLastName(String memberLastName) {
        MemberLastName = memberLastName;
    }

    public String getMemberLoyaltyLevel() {
        return MemberLoyaltyLevel;
    }

    public void setMemberLoyaltyLevel(String memberLoyaltyLevel) {
        MemberLoyaltyLevel = memberLoyaltyLevel;
    }

    public String getMemberLoyaltyAmount() {
        return MemberLoyaltyAmount;
    }

    public void setMemberLoyaltyAmount(String memberLoyaltyAmount) {
        MemberLoyaltyAmount = memberLoyaltyAmount;
    }

    public String getMemberEditLink() {
        return MemberEditLink;
    }

    public void setMemberEditLink(String memberEditLink) {
        MemberEditLink = memberEditLink;
    }

    /**
     * Leaves every field null. It is declared because adding the five-argument constructor removes
     * Java's implicit no-argument one.
     */
    public MemberDetail() {

    }

    /**
     * All five parameters are Strings, so passing two of them in swapped order still compiles.
     */
    public MemberDetail(String memberFirstName, String memberLastName, String memberLoyaltyLevel, String memberLoyaltyAmount, String memberEditLink) {
        MemberFirstName = memberFirstName;
        MemberLastName = memberLastName;
        MemberLoyaltyLevel = memberLoyaltyLevel;
        MemberLoyaltyAmount = memberLoyaltyAmount;
        MemberEditLink = memberEditLink;
    }
}
