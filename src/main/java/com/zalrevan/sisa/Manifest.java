/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.zalrevan.sisa;

public final class Manifest { 
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.zalrevan.sisa.permission.JPUSH_MESSAGE";
    }
}
