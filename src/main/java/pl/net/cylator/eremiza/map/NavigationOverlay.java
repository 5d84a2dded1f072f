/*
 * Draws a two-point line on the map between a start and a destination, and shows the straight-line
 * distance between them in a supplied TextView. The polyline's own point list holds the start at
 * index 0 and the destination at index 1. setStartPoint and setDestinationPoint each replace or
 * append their point, then recompute the distance and the label once both points exist. The label
 * is styled red with a white shadow at construction, and the optional time text is added on a
 * second line.
 */
package pl.net.cylator.eremiza.map;

import android.graphics.Color;
import android.location.Location;
import android.widget.TextView;

import java.util.Locale;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Polyline;

import pl.net.cylator.eremiza.framework.Utils;

public class NavigationOverlay extends Polyline {
    /**
     * Last result of Utils.calculateDistance; it is shown with an m suffix, so it is treated as
     * metres.
     */
    private int distance;
    private TextView distanceTextView;
    /**
     * Optional text shown under the distance; null or empty adds nothing.
     */
    private String timeCost;

    public NavigationOverlay(Paint paint, GraphicFactory graphicFactory, TextView textView, String time) {
        super(paint, graphicFactory);
        this.distanceTextView = textView;
        this.distanceTextView.setTextColor(Color.RED);
        this.distanceTextView.setShadowLayer(2, 1, 1, Color.WHITE);
        this.timeCost = time;
    }

    public static LatLong locationToLatLong(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }

    public void setStartPoint(LatLong startPoint) {
        // Index 0 is the start, and an empty list gets the start appended there. If a destination
        // was added first it sits at index 0 and is replaced here, so the start should be set
        // before the destination.
        if(this.getLatLongs().size() > 0) {
            this.getLatLongs().set(0, startPoint);
        } else {
            this.getLatLongs().add(startPoint);
        }
        if(this.getLatLongs().size() == 2) {
            // Equal points clear the label and skip the redraw.
            if(this.getLatLongs().get(0).compareTo(this.getLatLongs().get(1)) != 0) {
                this.distance = Utils.calculateDistance(this.getLatLongs().get(0), this.getLatLongs().get(1));
                // Values over 1000 are shown in kilometres with two decimals, so 1534 gives
                // 1.53km, with the decimal mark taken from the default locale. Values of 1000 and
                // below stay in metres, so 850 gives 850m.
                if(this.distance > 1000) {
                    distanceTextView.setText(String.format(Locale.getDefault(), "%.2f", this.distance / 1000F) + "km" + (!Utils.isStringNullOrEmpty(this.timeCost)?"\n" + this.timeCost:""));
                } else {
                    distanceTextView.setText(Integer.toString(this.distance) + "m" + (!Utils.isStringNullOrEmpty(this.timeCost)?"\n" + this.timeCost:""));
                }
                this.requestRedraw();
            } else {
                distanceTextView.setText("");
            }
        } else {
            distanceTextView.setText("");
        }
    }

    public void setDestinationPoint(LatLong destinationPoint) {
        // Index 1 exists only once a start is present; with an empty list the destination is
        // appended at index 0.
        if(this.getLatLongs().size() > 1) {
            this.getLatLongs().set(1, destinationPoint);
        } else {
            this.getLatLongs().add(destinationPoint);
        }
        if(this.getLatLongs().size() == 2) {
            if(this.getLatLongs().get(0).compareTo(this.getLatLongs().get(1)) != 0) {
                this.distance = Utils.calculateDistance(this.getLatLongs().get(0), this.getLatLongs().get(1));
                if(this.distance > 1000) {
                    distanceTextView.setText(String.format(Locale.getDefault(), "%.2f", this.distance / 1000F) + "km" + (!Utils.isStringNullOrEmpty(this.timeCost)?"\n" + this.timeCost:""));
                } else {
                    distanceTextView.setText(Integer.toString(this.distance) + "m" + (!Utils.isStringNullOrEmpty(this.timeCost)?"\n" + this.timeCost:""));
                }
                this.requestRedraw();
            } else {
                distanceTextView.setText("");
            }
        } else {
            distanceTextView.setText("");
        }
    }
}
