/*
 * Renders lap segments onto a map as ground-overlay bitmaps, tiling the view so that each bitmap
 * stays detailed enough. drawTrack fits the camera to the segments and builds a QuadrantTile for
 * that view. splitAndDraw then recurses, quartering tiles until each one is small enough in metres
 * for its pixel size, and draws the four quadrants of every leaf. Each quadrant draw moves the
 * camera onto it, paints the segments into a bitmap through that projection, and places the bitmap
 * as a ground overlay at the camera target. The camera moves many times along the way, so
 * everything runs on the main thread, and drawTrack restores the whole-track view at the end.
 */
package com.android.apex.trackmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;

import androidx.core.util.Preconditions;

import com.android.apex.analysis.SessionLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class TrackMapUtils {
    /**
     * One camera view sampled as a 3x3 grid of LatLng points: corners, edge midpoints and center.
     * Each quadrant is the four points bounding one quarter of that view, and each tile keeps the
     * same pixel size as its parent.
     */
    public static class QuadrantTile {
        final ArrayList<LatLng[]> quads = new ArrayList<>();
        final boolean speedColors;
        final List<SessionLoader.ColoredSegment> laps;
        final GoogleMap map;
        final int width;
        final int height;
        final LatLng topLeft;
        final LatLng topMid;
        final LatLng topRight;
        final LatLng midLeft;
        final LatLng center;
        final LatLng midRight;
        final LatLng bottomLeft;
        final LatLng bottomMid;
        final LatLng bottomRight;
        /**
         * Ground distances in metres across the top edge and down the left edge of the view;
         * splitAndDraw compares them with the pixel size.
         */
        final float widthMeters;
        final float heightMeters;
        final LatLng[] upperLeftCorners;
        final LatLng[] upperRightCorners;
        final LatLng[] lowerLeftCorners;
        final LatLng[] lowerRightCorners;

        private void drawQuad(LatLng[] points) {
            // Zooms the camera onto the quadrant with 3 px padding, so that the projection maps
            // the quadrant onto a full tile-sized bitmap.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsOf(points), 3));
            Projection projection = map.getProjection();

            Bitmap inputBitmap;
            Canvas canvas;
            try {
                inputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(inputBitmap);
            } catch (OutOfMemoryError oom) {
                return;
            }

            Paint paint = new Paint();
            paint.setStrokeWidth(5);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);

            for (SessionLoader.ColoredSegment segment : laps) {
                // speedColors selects each segment's startColor; otherwise its finishColor is
                // used.
                paint.setColor(speedColors ? segment.startColor : segment.finishColor);

                Point lineSegStart = projection.toScreenLocation(segment.start);
                Point lineSegEnd = projection.toScreenLocation(segment.finish);


                // Only the start point is range-checked: with width 1080, a start at x = 1100 is
                // skipped, while an end point outside the bitmap is clipped by the Canvas.
                if (lineSegStart.x > width || lineSegStart.x < 0
                        || lineSegStart.y > height || lineSegStart.y < 0) {
                    continue;
                }

                canvas.drawLine(lineSegStart.x, lineSegStart.y, lineSegEnd.x, lineSegEnd.y, paint);
            }

            GroundOverlayOptions overlayOptions = new GroundOverlayOptions();
            overlayOptions.image(BitmapDescriptorFactory.fromBitmap(inputBitmap));
            // Centered at the camera target and sized in metres from the visible region, so the
            // bitmap covers what the camera currently shows.
            overlayOptions.position(map.getCameraPosition().target, measureWidth(map.getProjection()), measureHeight(map.getProjection()));
            map.addGroundOverlay(overlayOptions);

        }

        /**
         * LatLngBounds.Builder.build needs at least one included point; every quad passed in has
         * four.
         */
        private LatLngBounds boundsOf(LatLng[] quad) {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();

            for (LatLng latLng : quad) {
                bounds.include(latLng);
            }

            return bounds.build();
        }

        public QuadrantTile(GoogleMap map, LatLngBounds bounds, int tilePixelWidth, int tilePixelHeight, boolean speedColors, List<SessionLoader.ColoredSegment> laps) {
            // Camera moves and projection reads happen here, hence the main-thread check.
            Preconditions.checkState(Looper.getMainLooper().getThread() == Thread.currentThread());

            this.speedColors = speedColors;
            this.laps = laps;
            this.map = map;

            // The camera must be moved before getProjection, because all nine points are read
            // through the projection of this view.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 3));

            Projection projection = map.getProjection();
            this.width = tilePixelWidth;
            this.height = tilePixelHeight;

            // Integer midpoints: a width of 1081 gives 540.
            int widthMid = (int) (tilePixelWidth / 2.0);
            int heightMid = (int) (tilePixelHeight / 2.0);

            this.topLeft = projection.fromScreenLocation(new Point(0, 0));
            this.topMid = projection.fromScreenLocation(new Point(widthMid, 0));
            this.topRight = projection.fromScreenLocation(new Point(tilePixelWidth, 0));

            this.midLeft = projection.fromScreenLocation(new Point(0, heightMid));
            // The center is taken from the camera target rather than by projecting the midpoint
            // pixel.
            this.center = this.map.getCameraPosition().target;
            this.midRight = projection.fromScreenLocation(new Point(tilePixelWidth, heightMid));

            this.bottomLeft = projection.fromScreenLocation(new Point(0, tilePixelHeight));
            this.bottomMid = projection.fromScreenLocation(new Point(widthMid, tilePixelHeight));
            this.bottomRight = projection.fromScreenLocation(new Point(tilePixelWidth, tilePixelHeight));

            // distanceBetween writes the distance into results[0], so one array is reused for both
            // measurements.
            float[] results = new float[1];
            Location.distanceBetween(topLeft.latitude, topLeft.longitude, topRight.latitude, topRight.longitude, results);
            this.widthMeters = results[0];
            Location.distanceBetween(topLeft.latitude, topLeft.longitude, bottomLeft.latitude, bottomLeft.longitude, results);
            this.heightMeters = results[0];

            // Each quad lists that quarter's top-left, top-right, bottom-left and bottom-right
            // points; boundsOf only needs the set of points.
            this.upperLeftCorners = new LatLng[]{topLeft, topMid, midLeft, center};
            this.upperRightCorners = new LatLng[]{topMid, topRight, center, midRight};
            this.lowerLeftCorners = new LatLng[]{midLeft, center, bottomLeft, bottomMid};
            this.lowerRightCorners = new LatLng[]{center, midRight, bottomMid, bottomRight};

            quads.add(upperLeftCorners);
            quads.add(upperRightCorners);
            quads.add(lowerLeftCorners);
            quads.add(lowerRightCorners);
        }

        public void drawLowerLeft() {
            drawQuad(lowerLeftCorners);
        }

        public void drawLowerRight() {
            drawQuad(lowerRightCorners);
        }

        public void drawUpperLeft() {
            drawQuad(upperLeftCorners);
        }

        public void drawUpperRight() {
            drawQuad(upperRightCorners);
        }

        public QuadrantTile upperLeftQuadrant() {
            // The sub-tile keeps the parent's pixel size over a quarter of the area, so its metres
            // per pixel roughly halve on each axis.
            return new QuadrantTile(map, boundsOf(upperLeftCorners), width, height, speedColors, laps);
        }

        public QuadrantTile upperRightQuadrant() {
            return new QuadrantTile(map, boundsOf(upperRightCorners), width, height, speedColors, laps);
        }


        public QuadrantTile lowerLeftQuadrant() {
            return new QuadrantTile(map, boundsOf(lowerLeftCorners), width, height, speedColors, laps);
        }


        public QuadrantTile lowerRightQuadrant() {
            return new QuadrantTile(map, boundsOf(lowerRightCorners), width, height, speedColors, laps);
        }

        public ArrayList<QuadrantTile> split() {
            // Each sub-tile's constructor moves the camera, so building the list is itself a
            // sequence of camera moves.
            ArrayList<QuadrantTile> splits = new ArrayList<>(4);

            splits.add(upperLeftQuadrant());
            splits.add(upperRightQuadrant());
            splits.add(lowerLeftQuadrant());
            splits.add(lowerRightQuadrant());

            return splits;
        }
    }

    /**
     * Ground distance from the near-left to the far-left corner of the visible region, in metres.
     */
    public static float measureHeight(Projection projection) {
        float[] results = new float[1];
        VisibleRegion screenBounds = projection.getVisibleRegion();
        Location.distanceBetween(screenBounds.nearLeft.latitude, screenBounds.nearLeft.longitude, screenBounds.farLeft.latitude, screenBounds.farLeft.longitude, results);
        return results[0];
    }

    /**
     * Ground distance from the near-left to the near-right corner of the visible region, in
     * metres.
     */
    public static float measureWidth(Projection projection) {
        float[] results = new float[1];
        VisibleRegion screenBounds = projection.getVisibleRegion();
        Location.distanceBetween(screenBounds.nearLeft.latitude, screenBounds.nearLeft.longitude, screenBounds.nearRight.latitude, screenBounds.nearRight.longitude, results);
        return results[0];
    }

    /**
     * Only segment start points are included. LatLngBounds.Builder.build needs at least one point,
     * so segments must not be empty; the presenter checks this before calling.
     */
    private static LatLngBounds buildBounds(List<SessionLoader.ColoredSegment> segments) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (SessionLoader.ColoredSegment segment : segments) {
            boundsBuilder.include(segment.start);
        }
        return boundsBuilder.build();
    }

    public static void drawTrack(int widthPixels, int heightPixels, GoogleMap map, List<SessionLoader.ColoredSegment> segments, boolean speedColors) {
        LatLngBounds bounds = buildBounds(segments);
        // The camera is left wherever the last quadrant draw moved it.
        splitAndDraw(new QuadrantTile(map, bounds, widthPixels, heightPixels, speedColors, segments));
        // Restores the view of the whole track after the tiled drawing has moved the camera.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 3));
    }

    private static void splitAndDraw(QuadrantTile quadrantTile) {
        // Subdivide until a tile covers no more than two metres per pixel
        boolean shouldSplitWidthWise = (quadrantTile.widthMeters / 2) > quadrantTile.width;
        boolean shouldSplitHeightWise = (quadrantTile.heightMeters / 2) > quadrantTile.height;

        if (shouldSplitWidthWise || shouldSplitHeightWise) {
            for (QuadrantTile subTile : quadrantTile.split()) {
                splitAndDraw(subTile);
            }
        }
        else {
            // A leaf tile is drawn as four separate quadrant overlays, each rendered at the full
            // tile pixel size.
            quadrantTile.drawUpperLeft();
            quadrantTile.drawUpperRight();
            quadrantTile.drawLowerLeft();
            quadrantTile.drawLowerRight();
        }
    }
}
