// Stand-in for the Google Maps add-on's MapView (a device library and map renderer that can't be
// had here). It keeps its centre and zoom level, works out the spans it shows from them and its
// size (256-pixel tiles, Mercator), and draws its overlays over a plain background; it draws no
// map and its map type and zoom controls change nothing.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSatellite(boolean on) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getLatitudeSpan() {
		return latitudeSpanAt(zoomLevel);
	}

	public int getLongitudeSpan() {
		return longitudeSpanAt(zoomLevel);
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				double pixelE6 = microDegreesPerPixel(zoomLevel);
				out.x = (int) Math.round(getWidth() / 2.0
						+ (in.getLongitudeE6() - center.getLongitudeE6()) / pixelE6);
				out.y = (int) Math.round(getHeight() / 2.0
						- (in.getLatitudeE6() - center.getLatitudeE6()) / (pixelE6 * latitudeFactor()));
				return out;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0xFFE8E4D8);
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false, getDrawingTime());
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	void setZoomLevel(int level) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
	}

	int latitudeSpanAt(int level) {
		return (int) Math.round(getHeight() * microDegreesPerPixel(level) * latitudeFactor());
	}

	int longitudeSpanAt(int level) {
		return (int) Math.round(getWidth() * microDegreesPerPixel(level));
	}

	private static double microDegreesPerPixel(int level) {
		return 360E6 / (256.0 * (1 << level));
	}

	/** On a Mercator map a pixel covers fewer degrees of latitude than of longitude. */
	private double latitudeFactor() {
		return Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6));
	}
}
