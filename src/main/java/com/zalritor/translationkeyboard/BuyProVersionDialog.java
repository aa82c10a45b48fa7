package com.zalritor.translationkeyboard;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown as a dialog: tells that a pro version, with all languages and no ads, can be bought.
 * No purchase is made here.
 */
public class BuyProVersionDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_pro_version_dialog);
    }
}
