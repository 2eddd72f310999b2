/*
 * Static constants: a float threshold, plus release and debug pairs of app key and secret key
 * strings.
 */
package com.telrilio.parent.module.question.sound.config;

public class SingSoundConfig {
    public static final float BASE_TYPETHRES = 2.0F;
    public static final String APPKEY = "YOUR_APP_KEY";
    public static final String SECERTKEY = "YOUR_SECRET_KEY";


    public static final String APPKEY_DEBUG = "YOUR_DEBUG_APP_KEY";
    public static final String SECERTKEY_DEBUG = "YOUR_DEBUG_SECRET_KEY";

}
