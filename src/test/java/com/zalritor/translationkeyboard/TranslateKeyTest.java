/*
 * Tests the keyboard's translate key, code 25, against a TranslationServer on a free loopback
 * port, started before and stopped after each test. keyboardWithPair stores the language pair,
 * starts the keyboard on the test's field and points its url field at that server. translate()
 * fills the field, presses 25 and runs the main looper until the field text differs from what was
 * put in. The cases cover a translation, a refused pair, an empty answer, an editor without
 * extracted text, an empty field and the buy-pro notice that opens on every tenth press.
 */
package com.zalritor.translationkeyboard;

import static com.zalritor.translationkeyboard.TranslationKeyboardTest.idleUntil;
import static com.zalritor.translationkeyboard.TranslationKeyboardTest.press;
import static com.zalritor.translationkeyboard.TranslationKeyboardTest.startKeyboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import translationstandin.TranslationServer;

@RunWith(RobolectricTestRunner.class)
public class TranslateKeyTest {

    final Application app = RuntimeEnvironment.getApplication();
    final EditText field = new EditText(app);
    TranslationServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; port() reports the one chosen.
        server = new TranslationServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    TranslationKeyboard keyboardWithPair(String pair) {
        // The pair is committed before the keyboard starts. The server answers only "de-en" and
        // "en-de"; any other pair gets 501.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Language", pair).commit();
        TranslationKeyboard keyboard = startKeyboard(field);
        // The url ends in "text=", and the server reads lang from the query. So a successful
        // translation shows the keyboard adding the text and the stored pair as lang.
        keyboard.url = "http://127.0.0.1:" + server.port() + TranslationServer.PATH + "?key=test&text=";
        return keyboard;
    }

    /** Puts the text in the field, presses translate and returns the field once the answer has changed it. */
    String translate(TranslationKeyboard keyboard, String text) throws InterruptedException {
        field.setText(text);
        // Puts the cursor at the end of the text before the key is pressed.
        field.setSelection(text.length());
        press(keyboard, 25);
        // If the answer left the text unchanged, this would wait the full 10 seconds and return
        // the original text.
        idleUntil(() -> !field.getText().toString().equals(text), 10000);
        return field.getText().toString();
    }

    @Test
    public void translateReplacesTheFieldWithTheTranslation() throws Exception {
        // The server looks words up in lower case and restores the capital, so "Hallo Welt" comes
        // back as "Hello World".
        assertEquals("Hello World", translate(keyboardWithPair("de-en"), "Hallo Welt"));
    }

    @Test
    public void aRefusedRequestInsertsTheFailureNotice() throws Exception {
        // "de-fr" gets a 501 from the server. The field keeps "Hallo" and gains " translation
        // failed".
        assertEquals("Hallo translation failed", translate(keyboardWithPair("de-fr"), "Hallo"));
    }

    @Test
    public void anEmptyTranslationEndsInTheFailureNotice() throws Exception {
        // A second server answers any path with code 200 and an empty translation. For that reason
        // the url below leaves out TranslationServer.PATH.
        HttpServer emptyAnswer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        emptyAnswer.createContext("/", exchange -> {
            byte[] body = "{\"code\":200,\"lang\":\"de-en\",\"text\":[\"\"]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        emptyAnswer.start();
        TranslationKeyboard keyboard = keyboardWithPair("de-en");
        keyboard.url = "http://127.0.0.1:" + emptyAnswer.getAddress().getPort() + "/?text=";
        try {
            // A single space is sent because an empty field sends nothing (see
            // anEmptyFieldSendsNothing). The empty answer must replace that space with "Failed to
            // translate".
            assertEquals("Failed to translate", translate(keyboard, " "));
        } finally {
            // Stops the extra server even when the assertion fails, so its port is not held.
            emptyAnswer.stop(0);
        }
    }

    @Test
    public void anEditorThatGivesNoTextIsLeftAsItIs() throws Exception {
        TranslationKeyboard keyboard = keyboardWithPair("de-en");
        field.setText("Hallo");
        press(keyboard, 25);
        // Before the answer comes, the user presses translate in an editor that gives no extracted text.
        ReflectionHelpers.setField(keyboard, "mStartedInputConnection", new BaseInputConnection(new View(app), true));
        press(keyboard, 25);
        // A positive translatedTextLength is taken as the sign that the first answer arrived. The
        // field must still read "Hallo", untouched by it.
        idleUntil(() -> keyboard.translatedTextLength > 0, 10000);
        assertEquals("Hallo", field.getText().toString());
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        // "de-fr" would be refused and add a failure notice. So any request sent from the empty
        // field would make the field non-empty within the 2 seconds waited here.
        press(keyboardWithPair("de-fr"), 25);
        idleUntil(() -> field.length() > 0, 2000);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void everyTenthPressOpensTheBuyProNoticeAndStillTranslates() throws Exception {
        TranslationKeyboard keyboard = keyboardWithPair("de-en");
        // The field is empty, so these nine presses send nothing. The next line checks that they
        // start no activity either.
        for (int i = 0; i < 9; i++) {
            press(keyboard, 25);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        // The tenth press, inside translate(), must both translate "Welt" and start
        // BuyProVersionDialog.
        assertEquals("World", translate(keyboard, "Welt"));
        assertEquals(BuyProVersionDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyProNoticeOpensWithItsText() {
        BuyProVersionDialog dialog = Robolectric.buildActivity(BuyProVersionDialog.class).setup().get();
        String notice = ((TextView) dialog.findViewById(R.id.buyProText)).getText().toString();
        assertTrue(notice, notice.contains("pro version"));
    }
}
