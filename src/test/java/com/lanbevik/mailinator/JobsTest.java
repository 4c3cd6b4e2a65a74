/*
 * Runs the app's user tasks end to end under Robolectric against a local MailinatorServer, which
 * is started on a free port before each test and stopped after it. Each test seeds the "settings"
 * preferences with an API key, builds activities, clicks their views and then idles the main
 * looper so that queued UI updates land before the assertions. Results are read back through
 * Robolectric shadows: the message of the latest alert dialog, the next started intent, and the
 * data last loaded into the WebView.
 */
package com.lanbevik.mailinator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mailinator.server.MailinatorServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** The jobs of ../shared/JOBS.md as a user runs them, against the stand-in server's sample mail. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * One server per test, created in startServer and stopped in stopServer.
     */
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the OS pick a free port, which is then read back from the server's address;
        // a data file that fails to parse throws here and fails the test before it runs.
        server = MailinatorServer.start(0, new File("stubs/mail.json"));
        // Mailinator.get reads this property on every request, so setting it before any activity
        // is built sends every API call of the test to the local server.
        System.setProperty("mailinator.api",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        // With this executor, AsyncTask background work runs at once on the calling thread,
        // leaving only the results posted to the main looper for a later idle to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges, which frees the port.
        server.stop(0);
    }

    /**
     * The file name "settings" and key "apikey" must match what the app reads, since the tests
     * expect values written here to be the key the activities use.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * commit() writes synchronously, so the key is stored before setup() creates, starts and
     * resumes the activity, which reads it.
     */
    private static MainActivity startWithKey(String key) {
        prefs().edit().putString("apikey", key).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView search(MainActivity main, String inboxName) {
        EditText field = (EditText) main.findViewById(R.id.inboxName);
        shadowOf(main).setCurrentFocus(field); // the user taps the field; Robolectric tracks no focus
        field.setText(inboxName);
        main.findViewById(R.id.btnCheckIt).performClick();
        // Delivers the posted search result, either an adapter for the list or a dialog.
        shadowOf(getMainLooper()).idle();
        return (ListView) main.findViewById(R.id.inboxMessages);
    }

    @Test
    public void savedKeyIsStrippedStoredAndReadAtStart() {
        // Seeding "old" checks that the settings screen shows the stored key when it opens.
        prefs().edit().putString("apikey", "old").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText apikey = (EditText) settings.findViewById(R.id.apikey);
        assertEquals("old", apikey.getText().toString());

        // Expects every space removed, not just trimmed: " ab cd " is saved as "abcd".
        apikey.setText(" ab cd ");
        settings.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals(string(R.string.saveSuccess), latestDialogMessage());
        assertEquals("abcd", prefs().getString("apikey", null));
        // Saving must also update the static key that searches use, not only the preferences.
        assertEquals("abcd", MainActivity.API_KEY);

        // Clearing the static key shows that MainActivity reloads it from the preferences during
        // setup.
        MainActivity.API_KEY = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("abcd", MainActivity.API_KEY);
    }

    @Test
    public void searchNeedsKeyListsInboxAndShowsNoMail() {
        // With an empty key, the search must stop at the apiKeyRequired dialog and never set an
        // adapter on the list.
        ListView list = search(startWithKey(""), "joe");
        assertEquals(string(R.string.apiKeyRequired), latestDialogMessage());
        assertNull(list.getAdapter());

        MainActivity main = startWithKey("sample-key");
        // "j oe" must find joe's inbox, so spaces are dropped from the inbox name as well; each
        // row reads "from\nsubject", in the order the server lists the messages.
        list = search(main, "j oe");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ann\nLunch on Friday", list.getAdapter().getItem(0));
        assertEquals("Shop\nYour order has shipped", list.getAdapter().getItem(1));

        // "nobody" has no inbox, so the server answers an empty list and the noMail dialog
        // appears.
        search(main, "nobody");
        assertEquals(string(R.string.noMail), latestDialogMessage());
        // Clicking row 1 after the empty search still opens joe-2, so an empty result leaves the
        // earlier list on screen.
        list.performItemClick(null, 1, 1);
        assertEquals("joe-2", shadowOf(main).getNextStartedActivity()
                .getStringExtra("com.lanbevik.mailinator.id"));
        // A key the server rejects gets a 401, which Mailinator.get turns into an IOException; the
        // test expects the same noMail dialog for that failure.
        MainActivity.API_KEY = "wrong-key";
        search(main, "joe");
        assertEquals(string(R.string.noMail), latestDialogMessage());
    }

    @Test
    public void tappedRowShowsHtmlPartOrElseTextPart() {
        MainActivity main = startWithKey("sample-key");
        ListView list = search(main, "joe");
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DisplayEmailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("joe-1", intent.getStringExtra("com.lanbevik.mailinator.id"));

        // Builds the display screen from the captured intent, as the system would when starting
        // it.
        DisplayEmailActivity display =
                Robolectric.buildActivity(DisplayEmailActivity.class, intent).setup().get();
        // Lets the fetched email reach the title, the sender line and the WebView.
        shadowOf(getMainLooper()).idle();
        assertEquals("Lunch on Friday", display.getTitle().toString());
        assertEquals("From: ann@example.com",
                ((TextView) display.findViewById(R.id.fromFull)).getText().toString());
        WebView body = (WebView) display.findViewById(R.id.messageBodyView);
        // The HTML part must be passed to loadDataWithBaseURL unchanged, with its '#' and '%' left
        // as they are.
        assertEquals("<p>Lunch at <b>noon</b> on Friday? Table #4, 10% off.</p>",
                shadowOf(body).getLastLoadDataWithBaseURL().data);
        assertFalse(body.getSettings().getJavaScriptEnabled());

        // The second message is expected to show its text part, loaded verbatim with the MIME type
        // text/plain, so the angle brackets stay literal text.
        list.performItemClick(null, 1, 1);
        display = Robolectric.buildActivity(DisplayEmailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        body = (WebView) display.findViewById(R.id.messageBodyView);
        ShadowWebView.LoadDataWithBaseURL text = shadowOf(body).getLastLoadDataWithBaseURL();
        assertEquals("Order #1042 is paid in full (100%).\nTrack it at <shop.example.com/1042>.",
                text.data);
        assertEquals("text/plain", text.mimeType);
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        // No key is seeded: the menu must work without one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric creates no options menu by itself, so the test fills a RoboMenu through
        // onCreateOptionsMenu and passes its items to onOptionsItemSelected.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);

        main.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(menu.findItem(R.id.about));
        assertEquals(string(R.string.aboutText), latestDialogMessage());
    }
}
