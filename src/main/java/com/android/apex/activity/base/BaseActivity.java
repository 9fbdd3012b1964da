/*
 * Keeps a paused flag and ties the shared connector to the visible lifetime: it is bound in
 * onStart and unbound in onStop. bleManager is fetched in onCreate, which runs before onStart.
 */
package com.android.apex.activity.base;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.android.apex.ApexApplication;
import com.android.apex.ble.AppComponents;

/**
 * Provides common functionality for all activities in the app.
 */
public abstract class BaseActivity extends AppCompatActivity {
	
	protected boolean paused;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread, so posted work runs on the UI thread.
	 */
	protected Handler handler = new Handler();
	protected AppComponents bleManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bleManager = ApexApplication.getRepository();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		bleManager.getConnector().bind();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		bleManager.getConnector().unbind();
	}
}
