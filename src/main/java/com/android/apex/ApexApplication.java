/*
 * Sets up process-wide state when the app starts: it registers a notification channel, calls
 * DatabaseHelper.getDatabase, then fills the static context, main-thread Handler, 10-thread
 * executor and component repository that the synchronized getters hand out. On first launch it
 * also queues a background import of the bundled sample CSV. The importer feeds LapParser one line
 * at a time and passes any parsed summaries to LapExporter together with the fixed demo track.
 * onCreate must call initialize before importSampleData, because the import submits its work to
 * the executor that initialize creates.
 */
package com.android.apex;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.android.apex.ble.AppComponents;
import com.android.apex.control.impl.AppComponentsImpl;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.lap.LapExporter;
import com.android.apex.lap.LapParser;
import com.android.apex.lap.LapSummaries;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApexApplication extends Application {
  private static Context appContext;
  private static AppComponents repository;

  private static Handler mainHandler;
  private static ExecutorService executor;

  public static String channelId;

  /**
   * Fixed track passed with the sample laps when they are exported; the values are given to
   * TrackInfo exactly as written.
   */
  private static final SimpleOptional<TrackInfo> demoTrack = SimpleOptional.of(new TrackInfo("", "Demo Data - Barber Motorsports Park", 33.5326910, 86.6197280, 33.5325380, 86.6195570));

  private void createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.channel_name);
      String description = getString(R.string.channel_description);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel("com.android.apex.ApexApplication.notificationChannel", name, importance);
      channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        // Set only inside this branch, so below API 26 channelId stays null and any reader must
        // allow for that.
        channelId = channel.getId();
      }
  }

  public static synchronized AppComponents getRepository() {
    return repository;
  }

  public static synchronized Context getAppContext() {
    return appContext;
  }

  public static synchronized ExecutorService getExecutor() {
    return executor;
  }

  /**
   * Static fields are written here under the class lock, the same lock the getters take, so a
   * getter sees either null or a fully assigned value.
   */
  private synchronized static void initialize(Context context) {
    appContext = context.getApplicationContext();
    // A Handler built without a Looper binds to the calling thread's looper; this runs from
    // onCreate, so it is the main thread.
    mainHandler = new Handler();
    executor = Executors.newFixedThreadPool(10);
    repository = new AppComponentsImpl(appContext, mainHandler);
  }

  private static void importSampleData(final Context context) {
    // isFirstLaunch sets its flag as soon as it is checked, before the import runs, so the import
    // is attempted at most once even if it later fails.
    if (!isFirstLaunch(context)) {
      return;
    }

    executor.submit(new Runnable() {
      @Override
      public void run() {
        long startTime = System.currentTimeMillis();
        Log.v("apex", "csv - started import");

        final InputStream csvInputStream = context.getResources().openRawResource(R.raw.sample);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(csvInputStream));

        // An IOException is turned into null, the same value readLine returns at end of stream, so
        // to the parser a read error looks like the end of input.
        SimpleOptional<LapSummaries> lapSummaries = LapParser.parseLaps(new LapParser.LineSource() {
          @Override
          public String readLine() {
            try {
              return reader.readLine();
            } catch (IOException e) {
              // TODO log exception
              return null;
            }
          }
        });
        // Closed after parsing finishes, because the parser reads through the reader lazily via
        // the LineSource callback.
        try {
          reader.close();
        } catch (IOException e) {
          // nothing more to read
        }

        Log.v("apex", "csv - imported:" + (System.currentTimeMillis() - startTime));

        // Nothing is exported when parsing produces no result; LapExporter is run synchronously on
        // this executor thread.
        if (lapSummaries.isPresent()) {
          new LapExporter(context, lapSummaries.get(), null, demoTrack).run();
        }
      }
    });
  }

  private static boolean isFirstLaunch(Context context) {
    final String launchedAtKey = "com.android.apex.activity.NewMainActivity.sample-at";
    final String FILE = "com.android.apex.activity.NewMainActivity.sample";

    // Mode 0 is Context.MODE_PRIVATE.
    final SharedPreferences prefs = context.getSharedPreferences(FILE, 0);
    // A missing key reads as false, so a fresh install counts as the first launch.
    final boolean isFirstLaunch = !prefs.getBoolean(launchedAtKey, false);

    if (isFirstLaunch) {
      // apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
      // second call in the same process already sees true.
      prefs.edit().putBoolean(launchedAtKey, true).apply();
    }

    return isFirstLaunch;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    createNotificationChannel();

    // Called for its effect before initialize; the returned value is not kept.
    DatabaseHelper.getDatabase(this);

    initialize(this);
    importSampleData(this);
  }
}
