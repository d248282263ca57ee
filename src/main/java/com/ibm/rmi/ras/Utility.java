/*
 * Looks up message text by key in the bundle com.ibm.rmi.ras.messages, which is loaded once.
 */
package com.ibm.rmi.ras;

import java.util.ResourceBundle;

public class Utility {
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.ibm.rmi.ras.messages");

    public static String getMessage(String key) {
        return MESSAGES.getString(key);
    }
}
