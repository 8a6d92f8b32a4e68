/*
 * Signals an IAM login failure to callers. getTitle always returns the fixed TITLE, even when the
 * two-argument constructor gets a different title, and getStatus always returns 0.
 */
package com.sg2.commons.lib.exceptions;

public class SGEx_IAMLoginIssue extends SGEx{

    public static final String TITLE = "IAM Login Issue";

    public SGEx_IAMLoginIssue(String description) {
        super(description);
    }

    public SGEx_IAMLoginIssue(String title, String message){
        super(title, message);
    }


    /**
     * Return default status
     *
     */
    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }
}
