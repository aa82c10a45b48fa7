/*
 * Drives SettingsActivity under Robolectric by clicking its views and reading back the default
 * shared preferences, which every test here checks through the prefs field. The language-pair test
 * runs twice: once with the interstitial stub the activity set up, which loads on request, and
 * once with a fresh stub that never loaded. The colour test then starts the keyboard through
 * TranslationKeyboardTest's helpers to check that the stored colour reaches the keys.
 */
package com.zalritor.translationkeyboard;

import static com.zalritor.translationkeyboard.TranslationKeyboardTest.idleUntil;
import static com.zalritor.translationkeyboard.TranslationKeyboardTest.keyColour;
import static com.zalritor.translationkeyboard.TranslationKeyboardTest.startKeyboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.InterstitialAd;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * setup() runs create, start, resume and visible, so views can be found and clicked right
     * away.
     */
    static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void pairButtonsStoreTheirPairOnceTheAdIsClosedOrWhenNoneLoaded() throws Exception {
        int[] buttons = {R.id.button1, R.id.button2};
        String[] pairs = {"en-de", "de-en"};
        for (int i = 0; i < buttons.length; i++) {
            SettingsActivity settings = openSettings();
            // The flag must already be true straight after setup, before any button is clicked.
            assertTrue("the banner was asked for an ad", settings.loadOtherAd);
            settings.findViewById(buttons[i]).performClick();
            // The click alone must not finish the activity; finishing is expected only after
            // idleUntil has run the main looper's queued messages.
            assertFalse(settings.isFinishing());
            idleUntil(settings::isFinishing, 10000);
            assertTrue(settings.isFinishing());
            // Each pass overwrites the same key, so the second pass proves "de-en" was written
            // over the first pass's "en-de".
            assertEquals(pairs[i], prefs.getString("Language", null));
        }
        // A new stub is never loaded, so isLoaded() is false. Copying the activity's listener onto
        // it keeps the activity's callbacks attached, and the click takes the no-ad path. The loop
        // left "de-en" stored, so reading "en-de" afterwards proves a fresh write.
        SettingsActivity settings = openSettings();
        InterstitialAd notLoaded = new InterstitialAd(settings);
        notLoaded.setAdListener(settings.mInterstitialAd.getAdListener());
        settings.mInterstitialAd = notLoaded;
        settings.findViewById(R.id.button1).performClick();
        idleUntil(settings::isFinishing, 10000);
        assertEquals("with no ad to show", "en-de", prefs.getString("Language", null));
    }

    @Test
    public void soundSwitchStoresSoundEnabled() {
        View soundSwitch = openSettings().findViewById(R.id.switchSound);
        // Each read uses the opposite default, so a key that was never written fails the check
        // instead of passing by chance.
        soundSwitch.performClick();
        assertTrue(prefs.getBoolean("SoundEnabled", false));
        soundSwitch.performClick();
        assertFalse(prefs.getBoolean("SoundEnabled", true));
    }

    @Test
    public void colourButtonsStoreTheColourThatTheKeyboardThenShows() {
        SettingsActivity settings = openSettings();
        // Buttons and stored names line up by index. The last one clicked is "Old", so the
        // keyboard started below must show 0xFFD7CCC8, the value TranslationKeyboardTest pairs
        // with "Old".
        int[] buttons = {R.id.radioButtonWhite, R.id.radioButtonBlack, R.id.radioButtonBlue, R.id.radioButtonRed, R.id.radioButtonOldSchool};
        String[] colours = {"White", "Black", "Blue", "Red", "Old"};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertEquals(colours[i], prefs.getString("KeyboardColor", null));
        }
        assertEquals(0xFFD7CCC8, keyColour(startKeyboard(new EditText(settings))));
    }

    @Test
    public void backStoresSettingsFinishedAndMovesTheTaskBack() {
        SettingsActivity settings = openSettings();
        settings.onBackPressed();
        assertTrue(prefs.getBoolean("settingsFinished", false));
        // The shadow records moveTaskToBack, so this checks that back sends the task to the
        // background.
        assertTrue(shadowOf(settings).isTaskMovedToBack());
    }

    @Test
    public void proScreenHasItsViewsAndLanguagesLinedUpWithTheirCodes() {
        SettingsActivity settings = openSettings();
        // Inflates activity_settings on its own, with no parent, so the check covers that layout
        // whatever the activity itself shows.
        View pro = settings.getLayoutInflater().inflate(R.layout.activity_settings, null);
        for (int id : new int[] {R.id.static_spinner1, R.id.static_spinner2, R.id.acceptButton, R.id.switchSound}) {
            assertNotNull(pro.findViewById(id));
        }
        String[] languages = settings.getResources().getStringArray(R.array.languages);
        String[] codes = settings.getResources().getStringArray(R.array.languagesAbbr);
        // The two arrays must line up index by index. The next line pins their first two entries
        // as German/de and English/en.
        assertEquals(languages.length, codes.length);
        assertEquals("German de English en", languages[0] + " " + codes[0] + " " + languages[1] + " " + codes[1]);
    }
}
