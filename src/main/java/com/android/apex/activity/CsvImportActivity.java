/*
 * Imports laps from a CSV file given as the intent's data URI. Once storage permission is granted,
 * either already or through the request with code 23, startImport parses the file on a separate
 * thread. LapParser pulls lines through a LineSource that wraps the stream, and a parsed result
 * goes to LapExporter with this activity as the listener. Every outcome shown here ends in
 * finishWithToast, which posts the message and finish to the base class handler.
 */
package com.android.apex.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.lap.LapExporter;
import com.android.apex.lap.LapParser;
import com.android.apex.lap.LapSummaries;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CsvImportActivity extends BluetoothActivity implements Runnable, LapExporter.Listener {
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Must match the request code used in onCreate; results for other codes are left to the
        // superclass.
        if (requestCode == 23) {
            // An empty result array, which happens when the request is interrupted, counts as
            // denied.
            boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                startImport();
            } else {
                Toast.makeText(this, "CSV can not be read without accepting permissions!", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_csv_import);

        // With storage access missing, the import waits for the permission result; otherwise it
        // starts at once.
        if (!bleManager.getPermissions().hasStoragePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 23);
        } else {
            startImport();
        }
    }

    /**
     * Runs this activity's run method on a new named thread, keeping reading and parsing off the
     * UI thread.
     */
    private void startImport() {
        (new Thread(this, "CSV Importer")).start();
    }

    public void run() {
        // A null intent, a missing data URI, an unopenable stream and a file that fails to read or
        // that the parser rejects each end the screen with a toast, posted to handler: this is the
        // importer thread.
        Intent csvToImport = getIntent();
        if (csvToImport == null) {
            finishWithToast("Couldn't open the csv file!");
        } else {
            Uri uri = csvToImport.getData();
            if (uri == null) {
                finishWithToast("Couldn't open the csv file2!");
            } else {
                try {
                    InputStream is = getContentResolver().openInputStream(uri);
                    if (is == null) {
                        finishWithToast("Couldn't open the csv file3!");
                    } else {
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        // A one-element array, so the anonymous LineSource can set a flag that run
                        // reads after parsing.
                        final boolean[] readFailed = {false};
                        SimpleOptional<LapSummaries> laps = LapParser.parseLaps(new LapParser.LineSource() {
                            public String readLine() {
                                try {
                                    // A read error returns null, the same value BufferedReader
                                    // gives at end of stream, so the parser sees it as the end of
                                    // input; readFailed keeps the truncated laps from being
                                    // imported.
                                    return reader.readLine();
                                } catch (IOException e) {
                                    readFailed[0] = true;
                                    return null;
                                }
                            }
                        });
                        try {
                            // Closes the reader once parsing is done; a failure on close is
                            // ignored and does not change the import result.
                            reader.close();
                        } catch (IOException e) {
                        }

                        // Both conditions are needed, or laps parsed from truncated input would be
                        // saved. The exporter runs on this importer thread, and onSaved later
                        // closes the screen.
                        if (laps.isPresent() && !readFailed[0]) {
                            (new LapExporter(this, laps.get(), this, SimpleOptional.empty())).run();
                        } else {
                            finishWithToast("Couldn't read the csv file!");
                        }
                    }
                } catch (FileNotFoundException e) {
                    // openInputStream throws FileNotFoundException when the URI can't be opened;
                    // this shows the same message as a null stream.
                    finishWithToast("Couldn't open the csv file3!");
                }
            }
        }
    }

    public void onSaved() {
        // LapExporter.Listener callback after the laps are saved; it closes the screen with a
        // success message.
        finishWithToast("CSV imported successfully!");
    }

    private void finishWithToast(final String text) {
        // The toast and finish run in the same posted task, so the message is shown as the screen
        // closes.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(CsvImportActivity.this, text, Toast.LENGTH_LONG).show();
                CsvImportActivity.this.finish();
            }
        });
    }
}
