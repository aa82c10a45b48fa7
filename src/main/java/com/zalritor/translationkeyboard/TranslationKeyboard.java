/*
 * Provides a soft keyboard that types into the focused editor and can replace the editor's whole
 * text with a translation. onKey commits each character through the InputConnection and keeps a
 * copy of the field in textToTranslate, with its tracked length in textLength. Pressing key 25 in
 * onPress starts TranslateInBackgroundTask, which queues a Volley GET request. Its response
 * listener stores translatedText and starts WaitForTranslationTask, which clears the field and
 * commits the result. Key 27 opens SettingsActivity. onCreateInputView applies the language, sound
 * and colour preferences each time the view is built.
 */
package com.zalritor.translationkeyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Soft keyboard that translates the text of the current input field.
 */
public class TranslationKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    
    /**
     * The view and layout built by onCreateInputView; onKey changes the shift state on keyboard
     * and redraws kv.
     */
    private KeyboardView kv;
    private Keyboard keyboard;

    Context creatContext;

    //For Translations
    int timesTranslated = 0;
    /**
     * Stored by each onKey call; the translation tasks and the error listener write through this
     * stored connection.
     */
    InputConnection ic;
    /**
     * Tracked length of textToTranslate; a value of 0 makes the translate key load the copy from
     * the field, and deletes never leave it below 0.
     */
    int textLength = 0;
    int translatedTextLength = 0;
    EditText input;
    /**
     * The URL-encoded text is appended straight after text=, followed by langJsonString and the
     * language pair.
     */
    String url = "https://translate.yandex.net/api/v1.5/tr.json/translate?key=YOUR_API_KEY&text=";
    String langJsonString = "&lang=";
    /**
     * Source-target pair such as de-en; it is overwritten from the Language preference, default
     * en-de, whenever the input view is created.
     */
    String langTranslate = "de-en";
    /**
     * Created on the first translate press and reused afterwards.
     */
    RequestQueue requestQueue;
    String textToTranslate = "";
    /**
     * Set by the response listener, read by WaitForTranslationTask, and cleared by the error
     * listener.
     */
    String translatedText = "";
    
    /**
     * One-shot shift: the default branch of onKey clears it after a single character.
     */
    private boolean caps = false;

    String colorKeyboard;
    Context context = this;

    /**
     * While false, every tenth translate press opens BuyProVersionDialog, and an unknown colour
     * preference falls back to the black layout.
     */
    boolean pro = false;

    /**
     * Handles the two special keys when they are pressed; onKey ignores codes 25 and 27, so each
     * one acts only once.
     */
    @Override public void onPress(int primaryCode) {

        switch (primaryCode) {
            case 27:
                Intent inten = new Intent();
                inten.setClass(this, SettingsActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service,
                // not from an activity.
                inten.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(inten);
                Log.d("Language is: ", langTranslate);
                break;
            case 25:
                timesTranslated += 1;
                ExtractedText extractedTextObject = getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
                // An editor that gives no extracted text counts as an empty field.
                String extractText = extractedTextObject != null ? extractedTextObject.text.toString() : "";
                if(pro == false) {
                    // Example: the tenth press without pro opens the dialog and resets the count
                    // to 0, so it appears again every ten presses; the translation still goes
                    // ahead.
                    if (timesTranslated == 10) {
                        Intent inten2 = new Intent();
                        inten2.setClass(this, BuyProVersionDialog.class);
                        inten2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(inten2);
                        timesTranslated = 0;
                    }
                }
                // The first press after a reset loads textToTranslate from the field.
                if(textLength == 0){
                    textToTranslate = extractText;
                    textLength = textToTranslate.length();
                }

                if(textToTranslate != extractText){
                    textToTranslate = extractText;
                    textLength = textToTranslate.length();
                }

                // An empty field sends no request.
                if(!textToTranslate.equals("")){
                    Log.d("ss", "onPress: "+ langTranslate + "  textlength = " +textLength );

                    // The text and the base URL arrive in doInBackground as params[0] and
                    // params[1].
                    new TranslateInBackgroundTask().execute(textToTranslate, url);
                }
                break;
            default:

        }
    }

    @Override public void onRelease(int primaryCode) {
    }

    /**
     * textToTranslate is kept as a copy of the field's text and updated with each edit, so the
     * translate key sends the current text.
     */
    @Override public void onKey(int primaryCode, int[] keyCodes) {
        // Refreshed on every key, so ic follows the editor that currently has input.
        ic = getCurrentInputConnection();
        // soundActive comes from the SoundEnabled preference read in onCreateInputView.
        if(soundActive) {
            playClick(primaryCode);
        }
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE :
                //there is text selected
                if(ic.getSelectedText(0) != null && ic.getSelectedText(0).length() > 0){


                    ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                    int selectionStart = 0;
                    int selectionEnd = 0;
                    if(et != null) {
                        selectionStart = et.selectionStart;
                        selectionEnd = et.selectionEnd;
                    }

                    String stringBeforeCursor = ic.getTextBeforeCursor(0, 0).toString();
                    String stringAferCursor = ic.getTextAfterCursor(0, 0).toString();
                    String selectedText = ic.getSelectedText(0).toString();



                    // If the copy ends before the selection end, substring would throw, so the
                    // copy is first reloaded from the field.
                    if (textToTranslate.length() < selectionEnd) {
                        textToTranslate = et.text.toString();
                        textLength = textToTranslate.length();
                    }

                    // When the selection runs from 0 to the copy's end, the whole text is
                    // selected, so the copy is emptied.
                    if (selectionStart == 0 && selectionEnd == textToTranslate.length()) {
                        textToTranslate = "";
                        textLength = 0;
                    } else {
                        // Example: with the copy "hello world" and selection 5..11, the copy
                        // becomes "hello" and textLength drops by 6.
                        String tmpNewTrans1 = textToTranslate.substring(0, selectionStart);
                        String tmpNewTrans2 = textToTranslate.substring(selectionEnd);
                        String newTrans = tmpNewTrans1 + tmpNewTrans2;
                        Log.d("delete", "selectionStart = " + selectionStart);
                        Log.d("delete", "selectionEnd = " + selectionEnd);
                        textToTranslate = newTrans;
                        textLength = textLength - (selectionEnd - selectionStart);
                    }
                    // Empty composing text removes the selected range from the editor itself.
                    ic.setComposingText("",1);

                    if(textLength < 0 ){
                        textLength = 0;
                    }
                    Log.d("delete", "textLength = " +textLength);

                }else if(ic.getSelectedText(0) == null) {
                    // With no selection, one character before the cursor is removed, and the copy
                    // drops its last character.
                    ic.deleteSurroundingText(1, 0);
                    textToTranslate = removeLastChar(textToTranslate);
                    textLength = textLength - 1;

                }

                // Example: deleting in an untracked field with textLength 0 would give -1, so the
                // value is held at 0.
                if(textLength < 0 ){
                    textLength = 0;
                }
                break;
            case Keyboard.KEYCODE_SHIFT:
                // Manual shift toggles the state; the redraw shows the shifted key labels.
                caps = !caps;
                keyboard.setShifted(caps);
                kv.invalidateAllKeys();
                break;
            case Keyboard.KEYCODE_DONE:
                // Done sends the GO action to the editor.
                ic.performEditorAction(EditorInfo.IME_ACTION_GO);
                break;
            // Both codes are handled in onPress.
            case 25:
                break;
            case 27:
                break;
            default:
                //Get TextEdit Object
                ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);


                //get CurserPosition
                int selectionStart = 0;
                int selectionEnd = 0;
                if(et != null){
                    selectionStart = et.selectionStart;
                    selectionEnd = et.selectionEnd;
                }
                String stringBeforeCursor = ic.getTextBeforeCursor(0, 0).toString();
                String stringAferCursor = ic.getTextAfterCursor(0, 0).toString();

                //init textlength of translate (only in edge case)
                if(et != null && et.text.length() - 1 > textLength){
                    textToTranslate = et.text.toString();
                    textLength = textToTranslate.length();
                    Log.d("keypress", "onKey: new textToTranslate ");
                }

                //capitalsorno case
                char code = (char)primaryCode;
                // Only letters are upper-cased; the cast treats the key code as a character.
                if(Character.isLetter(code) && caps){
                    code = Character.toUpperCase(code);
                }
                if(caps){
                    caps = !caps;
                }
                // Pushes the cleared shift state to the layout so the next key is lower case.
                keyboard.setShifted(caps);

                //check if text is selected or cursor plain position
                if (ic.getSelectedText(0) != null && ic.getSelectedText(0).length() > 0) {
                    String selectedText = ic.getSelectedText(0).toString();



                    // Same guard as in the delete branch, so substring stays in range.
                    if (textToTranslate.length() < selectionEnd) {
                        textToTranslate = et.text.toString();
                        textLength = textToTranslate.length();
                    }

                    // Example: with the copy "cat" and "a" selected (1..2), key 'o' gives "cot",
                    // and textLength changes by -(2-1-1), which is 0.
                    String tmpNewTrans1 = textToTranslate.substring(0,selectionStart);
                    String tmpNewTrans2 = textToTranslate.substring(selectionEnd);
                    String newTrans = tmpNewTrans1 + String.valueOf(code) + tmpNewTrans2;
                    Log.d("add", "selectionStart = " + selectionStart);
                    Log.d("add", "selectionEnd = " + selectionEnd);

                    // Committing replaces the selected text in the editor with the typed
                    // character.
                    ic.commitText(String.valueOf(code),1);
                    textLength = textLength - (selectionEnd - selectionStart - 1);
                    Log.d("add", "onKey: textlength = " + textLength);
                    textToTranslate = newTrans;

                //else there is no selected word
                //add one at cursor position
                }else if(ic.getSelectedText(0) == null){
                    // A copy of at most two characters is reloaded from the field, if the field
                    // gives extracted text.
                    if(textToTranslate.length() <= 2 ) {
                        if(et != null){
                            textToTranslate = et.text.toString();
                            textLength = textToTranslate.length();
                        }
                    }
                    // With no selection, start equals end, so the character is inserted at the
                    // cursor; e.g. the copy "hi" with the cursor at 1 and key 'x' gives "hxi".
                    String tmpNewTrans1 = textToTranslate.substring(0,selectionStart);
                    String tmpNewTrans2 = textToTranslate.substring(selectionEnd);
                    String newTrans = tmpNewTrans1 + String.valueOf(code) + tmpNewTrans2;
                    ic.commitText(String.valueOf(code), 1);
                    textToTranslate = newTrans;
                    Log.d("addone", "onKey: newTrans length = " + newTrans.length());
                    textLength++;
                }

                // Redraws so the key labels match the reset shift state.
                kv.invalidateAllKeys();
                break;
        }
    }

    /**
     * A new view is built each time input starts, so changes to language, colour and sound show
     * up; the copy is emptied for the new field.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        // Rebuild the keyboard view so the current settings are applied
        setInputView(onCreateInputView());
        textToTranslate = "";
        super.onStartInputView(info, restarting);
    }

    public void onText(CharSequence text) {

    }

    public void swipeLeft() {

    }

    public void swipeRight() {

    }

    public void swipeDown() {
    }

    public void swipeUp() {

    }

    /**
     * Null and empty strings are returned unchanged.
     */
    public String removeLastChar(String str) {
        if (str != null && str.length() > 0) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }


    /**
     * Read from the SoundEnabled preference, default false; onKey plays a click only when it is
     * true.
     */
    private boolean soundActive = false;

    @Override
    public View onCreateInputView() {
        // Default shared preferences, the same store the settings screen writes.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        creatContext = this;
        langTranslate = sp.getString("Language", "en-de");
        soundActive = sp.getBoolean("SoundEnabled", false);
        Log.d("langsett", "onCreateInputView: " + langTranslate);

        colorKeyboard = sp.getString("KeyboardColor", "White");
        // Picks the layout from the KeyboardColor preference; a value that matches none of the
        // five names falls to the pro check.
        if(colorKeyboard.equals("White")){
            kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
        }else if(colorKeyboard.equals("Black")) {
            kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_black, null);
        }else if(colorKeyboard.equals("Blue")) {
            kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_blue, null);
        }else if(colorKeyboard.equals("Red")) {
            kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_red, null);
        }else if(colorKeyboard.equals("Old")) {
            kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_old, null);
        }else if(pro == true){
            kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
            sp.edit().putString("KeyboardColor", "White");
            sp.edit().commit();
        }else{
            kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_black, null);
            sp.edit().putString("KeyboardColor", "Black");
            sp.edit().commit();

        }

        // Every colour uses the same qwerty key layout; only the view's style differs.
        keyboard = new Keyboard(this, R.xml.qwerty);

        // The background is set to white whichever layout was inflated.
        kv.setBackgroundColor(Color.WHITE);
        kv.setKeyboard(keyboard);
        kv.setOnKeyboardActionListener(this);
        return kv;
    }

    /**
     * Runs a loop on a background thread that repeatedly reads preferences until settingsFinished
     * is true, then reads KeyboardColor; onPostExecute inflates the matching layout into kv on the
     * main thread.
     */
    private class WaitForSettingsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String col;
            sp.edit().putBoolean("settingsFinished", false);
            sp.edit().commit();
            boolean settingsFinished = false;
            // Loops with no pause, re-reading settingsFinished and the colour on every pass.
            while(settingsFinished != true) {
                Log.d("settingfin = ", "" + settingsFinished);
                settingsFinished = sp.getBoolean("settingsFinished", false);
                col = sp.getString("KeyboardColor", "Red");
                Log.d("col= ", col);
                Log.d("settingfin = ", "" + settingsFinished);
            }
            Log.d("waitsettask", "fin setting");
            colorKeyboard = sp.getString("KeyboardColor", "White");
            return null;
        }

        /**
         * Unknown colour names fall back to the white layout; Old has no case here.
         */
        protected void onPostExecute(String s) {
            if(colorKeyboard.equals("White")){
                kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
            }else if(colorKeyboard.equals("Black")) {
                kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_black, null);
            }else if(colorKeyboard.equals("Blue")) {
                kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_blue, null);
            }else if(colorKeyboard.equals("Red")) {
                kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_red, null);
            }else{
                kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
            }
            super.onPostExecute(s);
        }
    }

    /**
     * Delete plays the left-navigation sound and translate plays the up-navigation sound; space,
     * enter, done and every other key play the standard click.
     */
    private void playClick(int keyCode){
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        switch(keyCode){
            case 32:
                am.playSoundEffect(AudioManager.FX_KEY_CLICK);
                break;
            case Keyboard.KEYCODE_DONE:
            case 10:
                am.playSoundEffect(AudioManager.FX_KEY_CLICK);
                break;
            case Keyboard.KEYCODE_DELETE:
                am.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_LEFT);
                break;
            case 25: //translator
                am.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_UP);
                break;
            default: am.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }

    /**
     * Runs after a response has set translatedText, and passes either the translation or a failure
     * notice to onPostExecute.
     */
    private class WaitForTranslationTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            boolean checkString = true;

            // The result has arrived before this task starts, so one pass is enough
            while(checkString == true){

                // A non-empty translatedText is returned. Clearing textToTranslate makes the next
                // edit or translate press reload the field text. An empty one ends in the failure
                // notice.
                if(translatedText.length() != 0){
                    textToTranslate = "";
                    return translatedText;
                }
                checkString = false;
            }
            return "Failed to translate";
        }

        /**
         * Runs on the main thread and replaces the whole field with s.
         */
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // With the cursor at 0, deleting the field's length after the cursor removes the
            // entire text.
            ic.setSelection(0,0);
            // An editor that gives no extracted text has nothing deleted.
            ExtractedText extractedTextObject = ic.getExtractedText(new ExtractedTextRequest(),0);
            if(extractedTextObject != null) {
                ic.deleteSurroundingText(0, extractedTextObject.text.length());
            }
            // Resetting textLength to 0 makes the next translate press reload textToTranslate from
            // the field.
            textLength = 0;
            // Records the length of whatever was written, including the failure notice.
            translatedTextLength = s.length();
            // The translation or the notice is committed into the now empty field.
            ic.commitText(s, 1);
        }
    }

    /**
     * Builds the request URL and queues the request; the network call and the response handling
     * run inside Volley, not in this task.
     */
    public class TranslateInBackgroundTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String translateFromThis;
            try {
                // Example: "guten tag" encodes to "guten+tag", so with de-en the query ends
                // text=guten+tag&lang=de-en.
                translateFromThis = URLEncoder.encode(params[0], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 encoding is unavailable, the raw text is used unchanged.
                translateFromThis = params[0];
            }
            String baseURL = params[1];
            String URL_translate = baseURL + translateFromThis + langJsonString + langTranslate ;

            // One queue serves every press, so its dispatcher threads are started only once.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
            // Volley delivers both listeners on the main thread, so the follow-up task and the
            // writes through ic start from there.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL_translate, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONArray m_jArry = null;
                    try {
                        // The service returns its translations in a JSON array named "text".
                        m_jArry = response.getJSONArray("text");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // translatedText takes the first entry of the response's "text" array.
                        // WaitForTranslationTask writes it into the field, or the failure notice if
                        // it is empty.
                        translatedText = m_jArry.getString(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The parameter is ignored; the task reads the field translatedText directly.
                    new WaitForTranslationTask().execute(translatedText);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On error, both strings are cleared and a notice is committed at the cursor,
                    // leaving the original text in the field.
                    translatedText = "";
                    textToTranslate = "";
                    ic.commitText(" translation failed", 1);
                    Log.d("VOLLEYERROR!!", "onErrorResponse: " + error.toString());


                }

            });
            requestQueue.add(jsonObjectRequest);



            // The request runs asynchronously, so this task returns at once with no result.
            return null;
        }
    }
}
