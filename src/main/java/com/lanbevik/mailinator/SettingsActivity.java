/*
 * Edits the Mailinator API key. onCreate fills the field with the key saved under "apikey" in the
 * private "settings" preferences, or leaves it empty. The save button strips spaces from the
 * entry, writes it back with a synchronous commit and copies it into MainActivity.API_KEY, so a
 * later search uses it without MainActivity being recreated. An alert then reports success or
 * failure.
 */
package com.lanbevik.mailinator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SettingsActivity extends ActionBarActivity {

    private final View.OnClickListener saveSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context ctx = v.getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.app_name);

            //get the API key from the form
            EditText apikeyView = (EditText) findViewById(R.id.apikey);
            // Spaces are removed before saving, so a pasted "ab cd" is stored as "abcd"; an empty
            // field saves an empty key, which MainActivity treats as no key.
            String apikey = apikeyView.getText().toString().replaceAll(" ", "");

            try {
                //save it to shared preferences
                SharedPreferences sharedPref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("apikey", apikey);
                // commit writes before returning, so the success message follows the write; an
                // exception in any step skips the static update below and shows saveFail instead.
                editor.commit();
                builder.setMessage(R.string.saveSuccess);
                //set key in main activity so we can pick this up as soon as we come back from pressing
                //the back button
                MainActivity.API_KEY = apikey;
            } catch (Exception e) {
                builder.setMessage(R.string.saveFail);

            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //set event on the save button
        Button btnSave = (Button) findViewById(R.id.btnSaveSettings);
        btnSave.setOnClickListener(saveSettingsListener);

        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Falls back to an empty string, so a key that was never saved shows as an empty field.
        String apikey = sp.getString("apikey", "");
        EditText apikeyView = (EditText) findViewById(R.id.apikey);
        apikeyView.setText(apikey);
    }
}
