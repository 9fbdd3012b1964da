// Stand-in for the Google Maps SDK renderer (no Google Play services here): a fragment whose view is the
// stand-in map. getMapAsync answers on the main looper once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurfaceView view = new MapSurfaceView(inflater.getContext(), map);
        map.setView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverWaiting();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.setView(null);
    }

    /**
     * The callback gets this fragment's one GoogleMap in a later main-looper turn: right after this
     * call if the view exists, otherwise once the view has been created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check, unlike the SDK's getMapAsync, which throws IllegalStateException
        // when called off the main thread.
        waiting.add(callback);
        if (getView() != null) {
            deliverWaiting();
        }
    }

    private void deliverWaiting() {
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        if (callbacks.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
