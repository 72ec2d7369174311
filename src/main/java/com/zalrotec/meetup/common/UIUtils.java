package com.zalrotec.meetup.common;

import android.content.res.Resources;
import android.widget.TextView;

import com.zalrotec.meetup.R;

public class UIUtils {

    /**
     * Holds static helpers only.
     */
    private UIUtils() {}

    /**
     * Makes the links in a TextView clickable and gives them the link colour.
     *
     * @param resources resources from "getResources()"
     * @param tv TextView object
     */
    public static void makeClickable(Resources resources, TextView tv){
        // Without a movement method the links are drawn, but taps on them are not handled.
        tv.setMovementMethod(MeetAppLinkMovementMethod.getInstance());
        tv.setLinkTextColor(resources.getColor(R.color.LinkColor));
        tv.setLinksClickable(true);
    }

}
