/*
 * Lets the user pick the keyboard's translation language pair, sound and color, saving each into
 * default shared preferences under keys such as Language, SoundEnabled and KeyboardColor. With pro
 * set, two spinners pick source and target abbreviations, and the accept button saves them joined
 * by a dash. Otherwise the demo layout offers two fixed pairs: a button records choice,
 * AdAndOptionTask waits and then shows an interstitial, and the listener's onAdClosed stores the
 * pair and finishes. Every handler writes through the one editor field, which is made in onCreate.
 */
package com.zalritor.translationkeyboard;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SettingsActivity extends AppCompatActivity {

    SharedPreferences sp;
    SharedPreferences.Editor editor;

    Spinner staticSpinner;
    Spinner staticSpinner2;

    /**
     * Replaced in pro mode by the languagesAbbr array; a spinner position indexes it, so that
     * array must line up entry for entry with the languages array shown in the spinners.
     */
    String[] languageAbbr = new String[500];
    /**
     * Defaults used until a spinner selection overwrites them; with no change the saved pair would
     * be de-en.
     */
    String language1 = "de";
    String language2 = "en";
    String completeString;

    Button acceptButton;

    Button button1;
    Button button2;

    InterstitialAd mInterstitialAd;
    boolean loadOtherAd = false;

    int language1Sel = 0;
    int language2Sel = 0;

    /**
     * 0 means no demo choice yet; 1 and 2 select en-de and de-en in onAdClosed, and 0 stores
     * nothing.
     */
    int choice = 0;
    boolean pro = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The listener is attached before setContentView, but its callbacks run only once loading
        // ends, by which time the layout holding adView has been set.
        if(!pro) {

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.adSettings));
            requestNewInterstitial();
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Loaded or failed, the banner is requested the same way, so the banner load
                    // waits on the interstitial's outcome.
                    loadOtherAd = true;
                    AdView mAdView = findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);

                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    loadOtherAd = true;
                    AdView mAdView = findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdClosed() {

                    // Loads the next interstitial first so another demo choice can show a fresh
                    // ad; this also runs on the fallback path where no ad was shown.
                    requestNewInterstitial();
                    // choice is set by the demo buttons before the task shows the ad. The pair is
                    // stored when the ad is closed, or when the task finds that no ad had loaded.
                    if (choice == 1) {

                        editor.putString("Language", "en-de");
                        Log.d("Sett", "onClick: put en-de");
                        editor.commit();

                        finish();

                    }

                    if (choice == 2) {

                        editor.putString("Language", "de-en");
                        Log.d("Sett", "onClick: put de-en");
                        editor.commit();

                        finish();

                    }

                }

            });
        }
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        if(pro) {
            setContentView(R.layout.activity_settings);
            language1Sel = sp.getInt("Language1", 1);
            language2Sel = sp.getInt("Language2", 33);
        }
        else{
            setContentView(R.layout.activity_settingsdemo);
            if(loadOtherAd) {

            }
        }

        // One editor shared by every handler; each put is followed by commit or apply, since puts
        // alone are not written.
        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        if(pro) {

            languageAbbr = getResources().getStringArray(R.array.languagesAbbr);

            staticSpinner = findViewById(R.id.static_spinner1);

            ArrayAdapter<CharSequence> staticAdapter = ArrayAdapter.createFromResource(this,
                    R.array.languages, R.layout.simple_spinner_custom);

            staticAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            staticSpinner.setAdapter(staticAdapter);
            staticSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position maps to the abbreviation at the same index, e.g. position 0
                    // picks languageAbbr[0].
                    language1 = languageAbbr[position];
                    language1Sel = position;
                    Log.d("pro", "onItemSelected: pos : " + language1Sel);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Starting the spinners at positions 0 and 1 makes the default pair
            // languageAbbr[0]-languageAbbr[1] once the selection listeners fire.
            staticSpinner.setSelection(0);
            staticSpinner2 = findViewById(R.id.static_spinner2);

            ArrayAdapter<CharSequence> staticAdapter2 = ArrayAdapter.createFromResource(this,
                    R.array.languages, R.layout.simple_spinner_custom);

            staticAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            staticSpinner2.setAdapter(staticAdapter2);
            staticSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    language2 = languageAbbr[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            staticSpinner2.setSelection(1);


            acceptButton = findViewById(R.id.acceptButton);

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeString = language1 + "-" + language2;

                    editor.putString("Language", completeString);
                    Log.d("Sett", "onClick: put " + completeString);
                    // commit writes synchronously and returns false on failure, in which case the
                    // activity stays open so the user can retry.
                    if (editor.commit()) {
                        finish();
                    }

                }
            });

        }
        else{
            button1 = findViewById(R.id.button1);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each click starts a new task; two quick clicks give two tasks, and the later
                    // choice value is the one both read.
                    choice = 1;
                    new AdAndOptionTask().execute();


                }
            });
            button2 = findViewById(R.id.button2);

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choice = 2;

                    new AdAndOptionTask().execute();


                }
            });
        }
    }

    // Waits a few seconds, then shows the interstitial if it has loaded
    // or else stores the choice straight away
    class AdAndOptionTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // Runs on a background thread, so the 4000 ms pause gives the interstitial time to
                // load without blocking the UI; an interrupt just ends the wait early.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // onPostExecute runs on the main thread, where show() may be called. Without a loaded
            // ad, the listener's onAdClosed is called directly, so the choice is still saved and
            // the activity finished.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                mInterstitialAd.getAdListener().onAdClosed();
            }


        }
    }

    /**
     * Builds a default request and starts loading into the single interstitial; the result arrives
     * through the listener set in onCreate.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    public void onSwitchClicked(View view){
        // The switch state after the click is stored; only switchSound is handled, and any other
        // id writes nothing.
        boolean switchedOn = ((Switch) view).isChecked();
        switch(view.getId()) {
            case R.id.switchSound:
                editor.putBoolean("SoundEnabled", switchedOn);
                editor.commit();
                break;
        }
    }


    public void onRadioButtonClicked(View view){
        boolean checked = ((RadioButton) view).isChecked();
        // Each color button stores a fixed name under KeyboardColor, and only when it ends up
        // checked, so an unchecked button writes nothing.
        switch(view.getId()) {
            case R.id.radioButtonWhite:
                if (checked) {
                    editor.putString("KeyboardColor", "White");
                    editor.commit();
                }
                break;
            case R.id.radioButtonBlack:
                if (checked) {
                    editor.putString("KeyboardColor", "Black");
                    editor.commit();
                }
                break;
            case R.id.radioButtonBlue:
                if (checked) {
                    editor.putString("KeyboardColor", "Blue");
                    editor.commit();
                }
                break;
            case R.id.radioButtonRed:
                if (checked) {
                    editor.putString("KeyboardColor", "Red");
                    editor.commit();
                }
                break;
            case R.id.radioButtonOldSchool:
                if (checked) {
                    editor.putString("KeyboardColor", "Old");
                    editor.commit();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {

        Log.d("called", "ondestroy in settings");
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        Log.d("called", "onbackpressed");
        // Without calling super, the activity is not finished; the task is moved to the
        // background, and apply writes the settingsFinished flag asynchronously.
        editor.putBoolean("settingsFinished", true);
        editor.apply();
        moveTaskToBack(true);
    }

}
