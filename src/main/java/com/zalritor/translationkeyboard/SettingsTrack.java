/*
 * Keeps a static flag that two private methods set to true or false.
 */
package com.zalritor.translationkeyboard;

public class SettingsTrack {

    private static boolean activityOpened;

    private static void activityStart() {
        activityOpened = true;
    }

    private static void activityNotUsedAnymore(){
        activityOpened = false;
    }
}
