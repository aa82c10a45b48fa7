/*
 * Activity whose only behaviour is calling the superclass onCreate, with no layout set.
 */
package com.zalritor.translationkeyboard;

import android.app.Activity;
import android.os.Bundle;

public class MainSettings extends Activity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
