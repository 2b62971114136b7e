// Stand-in for Google Play services maps (not served): Web Mercator with 256 px tiles, the camera target at the view's center.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
    /**
     * Tiles are 256 px here whatever the screen density, while the Play services map sizes them in
     * dp, so screen points differ on dense screens.
     */
    private static final double TILE_SIZE = 256;

    private final double scale;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.scale = Math.pow(2, camera.zoom);
        this.centerX = worldX(camera.target.longitude) * scale;
        this.centerY = worldY(camera.target.latitude) * scale;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) * scale - centerX + width / 2.0),
                (int) Math.round(worldY(location.latitude) * scale - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld((point.x - width / 2.0 + centerX) / scale, (point.y - height / 2.0 + centerY) / scale);
    }

    // World coordinates are pixels at zoom 0, where the whole world is one tile.
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * TILE_SIZE;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / TILE_SIZE)))), x / TILE_SIZE * 360 - 180);
    }
}
