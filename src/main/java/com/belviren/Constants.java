/*
 * Gives the slots server base URL from property slots.server, else a localhost default.
 */
package com.belviren;

public class Constants {
    /** The slots server's base URL: system property slots.server. */
    public static String getSlotsServer() {
        return System.getProperty("slots.server", "http://localhost");
    }
}
