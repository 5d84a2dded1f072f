/*
 * Map marker that draws its bitmap centred on its geographic position, shifted by pixel offsets
 * and optionally rotated about its own centre. Offsets are kept as doubles for drawing and are
 * also passed, cut to int, to the base Marker. setRotation only stores the angle, which takes
 * effect on the next draw.
 */
package pl.net.cylator.eremiza.map;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

import pl.net.cylator.eremiza.framework.Utils;

public class RotateMarker extends Marker {
    /**
     * Kept at full precision; draw uses these rather than the int copies held by the base class.
     */
    private double horizontalOffset;
    private float rotation;
    private double verticalOffset;

    public RotateMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.horizontalOffset = horizontalOffset;
        this.verticalOffset = verticalOffset;
    }

    public void setVerticalOffset(double verticalOffset) {
        this.verticalOffset = verticalOffset;
        // The cast drops the fraction, so 2.7 becomes 2 in the base class while draw still uses
        // 2.7.
        super.setVerticalOffset((int) verticalOffset);
    }

    public void setHorizontalOffset(double horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
        super.setHorizontalOffset((int) horizontalOffset);
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        try {
            if (this.getLatLong() != null && this.getBitmap() != null) {
                // Converts the position to absolute world pixels at this zoom level; subtracting
                // topLeftPoint below makes them relative to the canvas.
                long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
                double pixelX = MercatorProjection.longitudeToPixelX(this.getLatLong().longitude, mapSize);
                double pixelY = MercatorProjection.latitudeToPixelY(this.getLatLong().latitude, mapSize);
                double halfBitmapWidth = this.getBitmap().getWidth() / 2.0D;
                double halfBitmapHeight = this.getBitmap().getHeight() / 2.0D;

                // Centres the bitmap on the point, then applies the offset. For example, pixelX
                // 1000, topLeftPoint.x 900, width 40 and offset 0 give left 80 and right 120.
                int left = (int) Math.round(pixelX - topLeftPoint.x - halfBitmapWidth + horizontalOffset);
                int top = (int) Math.round(pixelY - topLeftPoint.y - halfBitmapHeight + verticalOffset);
                int right = left + this.getBitmap().getWidth();
                int bottom = top + this.getBitmap().getHeight();

                Rectangle bitmapRectangle = new Rectangle(left, top, right, bottom);
                Rectangle canvasRectangle = new Rectangle(0.0D, 0.0D, canvas.getWidth(), canvas.getHeight());
                // A bitmap lying wholly outside the canvas is not drawn.
                if (canvasRectangle.intersects(bitmapRectangle)) {
                    // Only positive angles take the rotated path, in degrees as Android's
                    // Canvas.rotate takes them; zero draws the bitmap directly.
                    if (this.rotation > 0) {
                        // rotate the underlying Android canvas around the bitmap's center
                        android.graphics.Canvas droidCanvas = AndroidGraphicFactory.getCanvas(canvas);
                        // save and restore bracket the rotation so that it does not carry over to
                        // whatever is drawn on the canvas after this marker.
                        droidCanvas.save();
                        droidCanvas.rotate(rotation, (float)bitmapRectangle.getCenterX(), (float)bitmapRectangle.getCenterY());
                        canvas.drawBitmap(this.getBitmap(), left, top);
                        droidCanvas.restore();
                    } else {
                        canvas.drawBitmap(this.getBitmap(), left, top);
                    }
                }
            }
        } catch (NullPointerException e) {
            // A null pointer is only printed and any other exception is logged; neither is
            // rethrown, so the marker simply does not appear in that frame.
            e.printStackTrace();
        } catch (Exception ex) {
            Utils.log(ex);
        }
    }
}
