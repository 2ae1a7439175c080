/*
 * Shows an update prompt whose title and text come from the "title" and "desc" intent extras. Back
 * is swallowed, so the only way out is the update button, which calls App.rateApp and then
 * finishes.
 */
package com.obtania.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtania.app.App;
import com.obtania.app.R;

public class ActivityUpdate extends Activity implements View.OnClickListener {

    private Button buttonUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_update);

        String updateTitle = getIntent().getStringExtra("title");
        String updateMessage = getIntent().getStringExtra("desc");

        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        TextView textDesc = (TextView) findViewById(R.id.textDesc);
        textTitle.setTypeface(App.fontSansBold);
        textDesc.setTypeface(App.fontSF);

        // A missing or empty extra falls back to the built-in string resource, so the screen never
        // shows a blank title or message.
        textTitle.setText(TextUtils.isEmpty(updateTitle) ? getString(R.string.update_title) : updateTitle);
        textDesc.setText(TextUtils.isEmpty(updateMessage) ? getString(R.string.update_message) : updateMessage);

        buttonUpdate = (Button) findViewById(R.id.buttonUpdate);
        buttonUpdate.setTypeface(App.fontSansSemiBold);
        buttonUpdate.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // back is blocked; the user has to update
    }

    @Override
    public void onClick(View view) {
        if (view == buttonUpdate) {
            // Hands off to App.rateApp, then finishes so the prompt does not stay on the back
            // stack.
            App.rateApp(this);
            finish();
        }
    }

}
