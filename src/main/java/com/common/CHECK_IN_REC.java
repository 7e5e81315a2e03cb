package com.common;

/**
 * The server's answer to CHECK_IN, naming the session to publish on.
 */
public class CHECK_IN_REC {
    private String cmd;
    private String session;
    private String seq;

    /**
     * This stays null unless a reply was parsed into this object, because nothing here sets it.
     */
    public String getSession() {
        return session;
    }
}
