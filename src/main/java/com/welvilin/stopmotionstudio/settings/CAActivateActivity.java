/*
 * Lets the user type an activation code, submit it with a button and see the outcome in an alert.
 * An empty entry gives a caution alert without calling ActivationServer. Otherwise the server's
 * result chooses between a success message and an error alert that carries the server's message.
 */
package com.welvilin.stopmotionstudio.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;

import activation.ActivationServer;
import app.media.Localizer;
import dialog.AlertDialogBuilder;

/**
 * Activation of a purchase made elsewhere: the user enters an activation code and the activation
 * server checks it. Nothing is unlocked unless the server accepts the code.
 */
public class CAActivateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caactivate);
        setTitle(Localizer.translate("Activation"));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        Localizer.localizeViews((ViewGroup) findViewById(R.id.caactivate_root));
        findViewById(R.id.caactivate_button).setOnClickListener(this::onActivateClicked);
    }

    private void onActivateClicked(View view) {
        // Trimming makes an entry of only spaces count as empty, so "   " gets the caution alert.
        String code = ((EditText) findViewById(R.id.caactivate_code)).getText().toString().trim();
        AlertDialogBuilder alert = new AlertDialogBuilder(this);
        if (code.isEmpty()) {
            alert.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeCaution);
            alert.setMessage(Localizer.translate("Please enter your activation code."));
        } else {
            // The result comes back from this call directly inside the click handler, and the
            // alert is built from it right away.
            ActivationServer.Result result = ActivationServer.activate(this, code);
            if (result.activated) {
                alert.setMessage(Localizer.translate("Your purchase is activated."));
            } else {
                alert.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeError);
                alert.setTitle(Localizer.translate("Activation Failed"));
                // The server's message text is passed through translation before it is shown.
                alert.setMessage(Localizer.translate(result.message));
            }
        }
        // Every outcome gets a single OK button whose handler does nothing.
        alert.addButton(Localizer.translate("OK"), (dialog, which) -> { });
        alert.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
