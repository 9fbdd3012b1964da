/*
 * Shows an about dialog with a software version line, a firmware version line, a link to the legal
 * terms and a close button. Callers go through launch, which adds the firmware string as an intent
 * extra only when one is known. onCreate reads that extra back and, when it is absent, fills the
 * firmware line with the no-firmware string instead.
 */
package com.android.apex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.apex.activity.base.BaseActivity;
import com.android.apex.util.LinkUtils;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;

public class AboutActivity extends BaseActivity {
    /**
     * Intent extra key for the firmware version string; launch writes it and onCreate reads it.
     */
    public final static String EXTRA_GEN = "com.android.apex.activity.AboutActivity.EXTRA_GEN";

    public static void launch(BaseActivity activity, SimpleOptional<String> versionString) {
        Intent intent = new Intent(activity, AboutActivity.class);

        // An empty optional adds no extra, which onCreate detects with hasExtra and turns into the
        // no-firmware text.
        if (versionString.isPresent()) {
            intent.putExtra(EXTRA_GEN, versionString.get());
        }

        activity.startActivity(intent);
    }

    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent intent = getIntent();
        setContentView(R.layout.dialogue_about);

        TextView legalLine2 = (TextView) findViewById(R.id.legalLine2);
        TextView legalLine3 = (TextView) findViewById(R.id.legalLine3);
        Button legalButton = (Button) findViewById(R.id.legalButton);
        Button okButton = (Button) findViewById(R.id.okButton);

        // The software version line is built from constant arguments in the code, not from the
        // intent.
        String versionText = getString(R.string.about_software_version, "2.3.1", 27);
        legalLine2.setText(versionText);

        if (intent.hasExtra(EXTRA_GEN)) {
            String firmwareVersion = intent.getStringExtra(
                    EXTRA_GEN);
            String firmwareText = getString(R.string.about_firmware_version, firmwareVersion);
            legalLine3.setText(firmwareText);
        } else {
            // The no-firmware string goes through the same firmware format, so both branches give
            // the line the same shape.
            legalLine3.setText(getString(R.string.about_firmware_version, getString(R.string.no_firmware)));
        }

        legalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the terms page through LinkUtils with this activity as the context.
                LinkUtils.openUrl(AboutActivity.this,
                        "https://www.vendor.example/terms-of-service/");
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The OK button only closes the dialog.
                finish();
            }
        });

    }
}
