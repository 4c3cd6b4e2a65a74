package com.lanbevik.mailinator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mailinator.Email;
import com.mailinator.Mailinator;

import java.io.IOException;

/**
 * Shows one message picked from the inbox list. It reads the id, subject and sender from intent
 * extras whose key strings must match the ones MainActivity puts.
 */
public class DisplayEmailActivity extends ActionBarActivity {

    ProgressDialog waitSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_email);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Intent intent = getIntent();
        String subject = intent.getStringExtra("com.lanbevik.mailinator.subject");
        String from = intent.getStringExtra("com.lanbevik.mailinator.from");
        // Only the id is needed to fetch the body. Subject and sender are shown straight from the
        // extras without waiting for the network.
        String id = intent.getStringExtra("com.lanbevik.mailinator.id");

        Log.i("MAILINATOR", "Displaying message...");
        Log.i("MAILINATOR", subject);

        //show the subject as the title
        setTitle(subject);
        //display the sender, full
        TextView fromFullView = (TextView) findViewById(R.id.fromFull);
        fromFullView.setText("From: " + from);

        //retrieve the email and display it
        new RetrieveEmail(this).execute(id);

    }

    /**
     * Background task to retrieve and display a single email by its id
     */
    private class RetrieveEmail extends AsyncTask<String, Void, Email> {
        Context context;
        ProgressDialog waitSpinner;

        public RetrieveEmail(Context context) {
            this.context = context;
            // Start with an unshown dialog so the field is never null when onPostExecute cancels
            // it.
            waitSpinner = new ProgressDialog(context);
        }

        @Override
        protected Email doInBackground(String... ids) {
            Email email = null; //return null on error
            // publishProgress hands over to the UI thread, where onProgressUpdate swaps the
            // placeholder for a visible spinner before the request blocks.
            try {
                //show wait spinner
                publishProgress(null);

                // Runs on the background thread. An IOException leaves email null, and
                // onPostExecute then closes the spinner and tells the user.
                email = Mailinator.getEmail(MainActivity.API_KEY, ids[0]);

            } catch (IOException e) {
                // the error is shown in onPostExecute
                e.printStackTrace();
            }
            return email;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            waitSpinner = ProgressDialog.show(context, "Mailinator",
                    "Retrieving email, please hold...", true);
        }

        @Override
        protected void onPostExecute(Email email) {
            waitSpinner.cancel();
            if (email != null) {
                //show it
                StringBuilder htmlBody = new StringBuilder();
                StringBuilder textBody = new StringBuilder();
                // Parts of the same type are appended in order, so two HTML parts are shown one
                // after the other.
                for (Email.EmailPart part : email.getEmailParts()) {
                    //only show HTML and plain text as everything else is not that useful for our use case
                    if (part.getHeaders().get("content-type").startsWith("text/html")) {
                        htmlBody.append(part.getBody());
                    }
                    if (part.getHeaders().get("content-type").startsWith("text/plain")) {
                        textBody.append(part.getBody());
                    }
                }

                WebView messageBodyView = (WebView) findViewById(R.id.messageBodyView);
                WebSettings settings = messageBodyView.getSettings();
                //mail content comes from arbitrary senders, so scripts stay off
                settings.setJavaScriptEnabled(false);
                // HTML is preferred, and the text parts are used only when no text/html part
                // exists. loadDataWithBaseURL takes the body as it is, so '#' and '%' need no
                // encoding, and plain text is shown as text.
                if (htmlBody.length() != 0) {
                    messageBodyView.loadDataWithBaseURL(null, htmlBody.toString(), "text/html", "UTF-8", null);
                } else {
                    messageBodyView.loadDataWithBaseURL(null, textBody.toString(), "text/plain", "UTF-8", null);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.emailFail);
                builder.create().show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
