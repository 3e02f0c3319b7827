/*
 * Holds one survey flag that is false until it is set, with a getter and a setter.
 */
package com.seltetor.models.Analytics;

import com.seltetor.sdk.BaseVO;

public class SurveyInfo  extends BaseVO {
    private boolean ShowSurvey;
    public boolean isShowSurvey() {
        return ShowSurvey;
    }
    public void setShowSurvey(boolean value) { ShowSurvey = value; }
}
