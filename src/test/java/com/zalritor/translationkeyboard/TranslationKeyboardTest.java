/*
 * Tests the TranslationKeyboard service: colour layouts, typing with shift, delete, done, the
 * settings key, key sounds and the MainSettings screen. It also holds the static helpers the other
 * test classes import. startKeyboard wires the service to an EditText through its private
 * connection field, press feeds keys in the order a KeyboardView would, idleUntil pumps the main
 * looper for asynchronous answers, and keyColour reads the key background back by reflection.
 */
package com.zalritor.translationkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TranslationKeyboardTest {

    /** Records the sound effects that the keyboard plays. */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        /**
         * The list is static and outlives each test, so a test that uses it must clear it first.
         */
        static final List<Integer> played = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effectType) {
            played.add(effectType);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final EditText field = new EditText(app);

    /** Starts the service as the host does, on the field's input connection, with its input view. */
    static TranslationKeyboard startKeyboard(EditText field) {
        // setupService creates the service and calls onCreate.
        TranslationKeyboard keyboard = Robolectric.setupService(TranslationKeyboard.class);
        EditorInfo info = new EditorInfo();
        // Writes the field's own connection into the private field by name, before
        // onStartInputView, so keys edit this EditText. The name must match the field in
        // TranslationKeyboard.
        ReflectionHelpers.setField(keyboard, "mStartedInputConnection", field.onCreateInputConnection(info));
        keyboard.onStartInputView(info, false);
        return keyboard;
    }

    static void press(TranslationKeyboard keyboard, int... codes) {
        for (int code : codes) {
            // Calls follow the listener order press, key, release. The keyCodes array holds only
            // the pressed code.
            keyboard.onPress(code);
            keyboard.onKey(code, new int[] {code});
            keyboard.onRelease(code);
        }
    }

    /** Runs the main looper, where Volley and the AsyncTasks answer, until done or the time is up. */
    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Checks done before each round and returns quietly at the deadline. Callers assert
        // afterwards, so a timeout shows up as a failed assertion.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // idle() runs the main looper's queued messages, and the 20 ms sleep gives work on
            // other threads time to post its results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The colour of an unpressed key of the keyboard's current input view. */
    static int keyColour(TranslationKeyboard keyboard) {
        // "kv" is TranslationKeyboard's field and "mKeyBackground" is KeyboardView's private
        // field; both are read by name.
        KeyboardView view = ReflectionHelpers.getField(keyboard, "kv");
        Drawable background = ReflectionHelpers.getField(view, "mKeyBackground");
        // getCurrent() gives the drawable for the key's current, unpressed state. The cast expects
        // a GradientDrawable, whose colour list yields the default colour.
        return ((GradientDrawable) background.getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void storedColourChoosesTheLayoutAndUnknownIsBlack() {
        String[] colours = {"White", "Black", "Blue", "Red", "Old", "Green"};
        // Colours line up with names by index. "Green" is not a known name and must give
        // 0xFF212121, the same as "Black".
        int[] keys = {0xFFFFFFFF, 0xFF212121, 0xFF1E88E5, 0xFFE53935, 0xFFD7CCC8, 0xFF212121};
        for (int i = 0; i < colours.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KeyboardColor", colours[i]).commit();
            // Each pass commits the colour and starts a new keyboard, and that new keyboard's view
            // is the one checked.
            assertEquals(colours[i], keys[i], keyColour(startKeyboard(field)));
        }
    }

    @Test
    public void lettersGoInAtTheCursorAndShiftLastsOneLetter() {
        TranslationKeyboard keyboard = startKeyboard(field);
        // Trace: h, shift, E, then y in lower case again, space, o, giving "hEy o".
        press(keyboard, 'h', Keyboard.KEYCODE_SHIFT, 'e', 'y', 32, 'o');
        assertEquals("hEy o", field.getText().toString());
        field.setSelection(2);
        // The cursor at 2 sits between E and y, so x goes in there: "hExy o".
        press(keyboard, 'x');
        assertEquals("hExy o", field.getText().toString());
        field.setSelection(1, 4);
        // Selection 1 to 4 covers "Exy", which the letter replaces: "ha o".
        press(keyboard, 'a');
        assertEquals("ha o", field.getText().toString());
    }

    @Test
    public void deleteRemovesTheCharacterBeforeTheCursorOrTheSelection() {
        TranslationKeyboard keyboard = startKeyboard(field);
        press(keyboard, 'a', 'b', 'c', 'd', 'e', Keyboard.KEYCODE_DELETE);
        assertEquals("abcd", field.getText().toString());
        field.setSelection(1, 3);
        // Selection 1 to 3 covers "bc", so delete removes both and leaves "ad".
        press(keyboard, Keyboard.KEYCODE_DELETE);
        assertEquals("ad", field.getText().toString());
        field.setSelection(0, 2);
        press(keyboard, Keyboard.KEYCODE_DELETE);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void doneSendsGoToTheField() {
        List<Integer> actions = new ArrayList<>();
        field.setOnEditorActionListener((view, action, event) -> actions.add(action));
        press(startKeyboard(field), Keyboard.KEYCODE_DONE);
        // Done must fire the editor action once, with IME_ACTION_GO.
        assertEquals(List.of(EditorInfo.IME_ACTION_GO), actions);
    }

    @Test
    public void settingsKeyOpensTheSettingsScreenInANewTask() {
        press(startKeyboard(field), 27);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    @Config(shadows = RecordingAudioManager.class)
    public void keysPlayTheirSoundOnlyWhenSoundIsEnabled() {
        RecordingAudioManager.played.clear();
        press(startKeyboard(field), 'a');
        // Sound is off when the preference was never stored, so no effect may play.
        assertEquals(List.of(), RecordingAudioManager.played);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SoundEnabled", true).commit();
        press(startKeyboard(field), 'a', Keyboard.KEYCODE_DELETE);
        // After sound is enabled, 'a' must play a key click and delete must play
        // FX_FOCUS_NAVIGATION_LEFT, in that order.
        assertEquals(List.of(AudioManager.FX_KEY_CLICK, AudioManager.FX_FOCUS_NAVIGATION_LEFT),
                RecordingAudioManager.played);
    }

    @Test
    public void mainSettingsOpens() {
        assertFalse(Robolectric.buildActivity(MainSettings.class).setup().get().isFinishing());
    }
}
