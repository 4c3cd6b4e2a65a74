/*
 * Lets the user type an inbox name, fetches that inbox's message list off the UI thread and shows
 * each message as a sender-and-subject row; tapping a row opens DisplayEmailActivity for that
 * message. onCreate loads the API key from the "settings" preferences into the static API_KEY,
 * which SettingsActivity also writes. The search listener checks that key before starting an
 * InboxSearchTask. The task shows a spinner through publishProgress and cancels it in
 * onPostExecute. It stores its result in globalInbox so the row click listener can map a list
 * position back to a message.
 */
package com.lanbevik.mailinator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mailinator.InboxMessage;
import com.mailinator.Mailinator;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends ActionBarActivity {

    /**
     * Messages from the last non-empty search, in the same order as the rows of the list view, so
     * a clicked position indexes straight into it.
     */
    ArrayList<InboxMessage> globalInbox;

    /**
     * Static so SettingsActivity can set it directly; both background paths pass it as the
     * Mailinator API key, and an empty string means no key has been saved.
     */
    public static String API_KEY;

    private final View.OnClickListener searchInboxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no saved key the search is not run; the preference default of "" leads here and
            // shows the apiKeyRequired message instead.
            if (API_KEY.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.apiKeyRequired);
                builder.create().show();
            } else {
                //hide the keyboard once a search is issued
                hideKeyboard();
                //get the inbox name from the edit control
                EditText inboxNameView = (EditText) findViewById(R.id.inboxName);
                // All spaces are stripped, so "my inbox" is searched as "myinbox"; a new task is
                // created on every click because an AsyncTask instance can be executed only once.
                String inboxName = inboxNameView.getText().toString().replaceAll(" ", "");
                InboxSearchTask task = new InboxSearchTask(v.getContext());
                task.execute(inboxName);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Button btnCheckIt = (Button) findViewById(R.id.btnCheckIt);
        btnCheckIt.setOnClickListener(searchInboxListener);

        // Read each time the activity is created; SettingsActivity writes the same preferences
        // file under the same key.
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        API_KEY = sp.getString("apikey", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handledItem = false;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            //start settings activity
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settingsIntent);
            handledItem = true;
        } else if (id == R.id.about) {
            //show about dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.aboutText);
            builder.create().show();
            handledItem = true;
        }
        // Only items that neither branch matched go to the superclass, and its answer is returned
        // as is.
        if (!handledItem) {
            handledItem = super.onOptionsItemSelected(item);
        }
        return handledItem;
    }

    /**
     * Hides the soft keyboard
     */
    private final void hideKeyboard() {
        InputMethodManager in = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The focused view's window token identifies which window's keyboard to hide;
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open.
        in.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Background task to perform a lookup of the user entered inbox name
     */
    private class InboxSearchTask extends AsyncTask<String, Void, ArrayList<InboxMessage>> {
        Context context;
        ProgressDialog waitSpinner;

        public InboxSearchTask(Context context) {
            this.context = context;
            waitSpinner = new ProgressDialog(context);
        }

        @Override
        protected ArrayList<InboxMessage> doInBackground(String... inboxNames) {

            Log.i("MAILINATOR", "Searching mail...");
            // Stays null when the request throws IOException; onPostExecute treats null and an
            // empty list alike and shows the noMail message.
            ArrayList<InboxMessage> inboxMessages = null; //return null on error
            try {
                //show wait spinner
                publishProgress(null);
                // publishProgress above makes onProgressUpdate show the spinner on the UI thread
                // while this call blocks on the network.
                inboxMessages = Mailinator.getInboxMessages(API_KEY, inboxNames[0]);
                Log.i("MAILINATOR", "Got mail, count: " + inboxMessages.size());

            } catch (IOException e) {
                // the error is shown in onPostExecute
                e.printStackTrace();
            }
            Log.i("MAILINATOR", "Finished retrieving email, going to post processing...");
            return inboxMessages;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Replaces the dialog created in the constructor with one that is actually shown; the
            // constructor's instance gives onPostExecute something to cancel if no progress was
            // ever published.
            waitSpinner = ProgressDialog.show(this.context, "Mailinator",
                    "Retrieving inbox, please hold...", true);
        }

        @Override
        protected void onPostExecute(ArrayList<InboxMessage> inbox) {
            Log.i("MAILINATOR", "Preparing to show inbox messages...");
            //cancel wait spinner if still running
            waitSpinner.cancel();

            //show the list of messages
            if (inbox != null && !inbox.isEmpty()) {
                // Kept with the rows it fills, so a failed or empty search leaves both as they were.
                globalInbox = inbox;
                ListView listView = (ListView) findViewById(R.id.inboxMessages);
                //build an array to show to user
                String[] inboxMessages = new String[inbox.size()];
                int msgIdx = 0;
                for (InboxMessage msg : inbox) {
                    // Each row is the sender, a newline, then the subject, stored at the same
                    // index as its message in inbox.
                    inboxMessages[msgIdx++] = msg.getFrom() + "\n" + msg.getSubject();
                }
                //Setup the array adapter with it
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                        R.layout.custom_textview, inboxMessages);
                listView.setAdapter(adapter);
                //set up listener for listview
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is valid for globalInbox because the adapter's array was
                        // built from that same list in the same order.
                        InboxMessage inboxMessage = globalInbox.get(position);
                        Log.i("MAILINATOR", inboxMessage.getSubject());
                        Intent displayMessageIntent = new Intent(
                                getApplicationContext(), DisplayEmailActivity.class);
                        // These three extra keys are the ones DisplayEmailActivity reads;
                        // getFromfull is passed for its From line, while the row here shows
                        // getFrom.
                        displayMessageIntent.putExtra("com.lanbevik.mailinator.id", inboxMessage.getId());
                        displayMessageIntent.putExtra("com.lanbevik.mailinator.subject", inboxMessage.getSubject());
                        displayMessageIntent.putExtra("com.lanbevik.mailinator.from", inboxMessage.getFromfull());
                        startActivity(displayMessageIntent);
                    }
                });
            } else {
                // Reached both for a failed request and for an inbox with no messages; the
                // previously shown list and globalInbox are left unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.noMail);
                builder.create().show();
            }
        }
    }
}
