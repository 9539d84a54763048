/*
 * Shared string constants: a preferences name and two folder path fragments.
 */
package com.beltefen.forinstagrall.Utils;

public class Constants {
    public static String MyPREFERENCES = "PREFS";
    public static final String FOLDER_NAME = "/InstaUtility/";
    /**
     * Unlike FOLDER_NAME, this has no trailing slash.
     */
    public static final String STORY_FOLDER_NAME = "/InstaStorySaver";

}
