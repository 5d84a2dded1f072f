/*
 * A map marker that swaps its own bitmap for a rendered info bubble when tapped, and swaps back on
 * a second tap. setMarker stores the marker drawable and the bitmap made from it. showInfoWindow
 * fills a lazily inflated bubble layout with that drawable, an optional image, the title and the
 * description, renders it into a bitmap and sets that as the marker picture with a vertical
 * offset. hideInfoWindow puts the stored marker bitmap back and resets the offset. The visible
 * flag, the stored bitmap and the inflated view are shared by these methods, and without a prior
 * setMarker the bubble is never drawn.
 */
package pl.net.cylator.eremiza.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.Utils;

public class InfoMarker extends RotateMarker {
    private String title;
    private String description;
    private Drawable image;
    private boolean isInfoWindowVisible = false;
    private Drawable marker;

    private Activity activity;
    /**
     * The marker bitmap from setMarker, kept so hideInfoWindow can restore it after the bubble
     * bitmap has replaced it.
     */
    private Bitmap bitmap;
    private View infoWindow;

    public InfoMarker(Activity activity) {
        // Position and bitmap start as null; setMarker supplies the bitmap.
        this(activity, null, null, 0, 0);
    }

    public InfoMarker(Activity activity, LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    /**
     * Synchronized like onDestroy, so this field is not replaced while onDestroy releases it.
     */
    public synchronized void setMarker(Drawable marker) {
        this.marker = marker;
        bitmap = AndroidGraphicFactory.convertToBitmap(marker);
        super.setBitmap(bitmap);
    }

    public boolean isInfoWindowVisible() {
        return isInfoWindowVisible;
    }

    /**
     * Fills the info window with the marker, image, title and description, and shows it
     * in place of the marker bitmap.
     */
    public void showInfoWindow() {
        if (!isInfoWindowVisible) {
            isInfoWindowVisible = true;
            View view = getInfoWindow();

            ImageView markerImage = view.findViewById(R.id.bubble_marker);
            ImageView pictureImage = view.findViewById(R.id.bubble_image);
            TextView titleText = view.findViewById(R.id.bubble_title);
            TextView descriptionText = view.findViewById(R.id.bubble_description);

            markerImage.setImageDrawable(marker);
            if (image != null) {
                pictureImage.setImageDrawable(image);
                pictureImage.setVisibility(View.VISIBLE);
            }
            else {
                pictureImage.setVisibility(View.GONE);
            }
            if (Utils.isStringNullOrEmpty(title)) {
                titleText.setText("");
            }
            else {
                // Line breaks are unified before becoming <BR>, with CRLF handled first so
                // "a\r\nb" yields one break; HTML rendering would otherwise collapse raw newlines
                // into spaces.
                titleText.setText(Utils.fromHtml(title.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<BR>")));
            }
            if (Utils.isStringNullOrEmpty(description)) {
                descriptionText.setText("");
            }
            else {
                descriptionText.setText(Utils.fromHtml(description.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<BR>")));
            }

            try {
                if (getBitmap() == null) {
                    return;
                }
                // Adds a reference to the marker bitmap before it is replaced, so it stays usable
                // for hideInfoWindow to restore.
                getBitmap().incrementRefCount();

                super.setBitmap(viewToBitmap(activity, view));

                if (getBitmap() == null) {
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                if (bitmap.isDestroyed()) {
                    return;
                }
                // change of marker offset relative how the popup view is drawn
                double verticalOffset = -getBitmap().getHeight() / 2D + bitmap.getHeight() / 2D;

                setVerticalOffset(verticalOffset);
                requestRedraw();
            }
            catch (Exception e) {
                Utils.log(e);
            }
        }
    }

    /**
     * Closes the info window by restoring the marker bitmap.
     */
    public void hideInfoWindow() {
        if (!isInfoWindowVisible) {
            return;
        }
        // If the marker bitmap is gone, the bubble stays shown and the flag remains true.
        if (bitmap == null || bitmap.isDestroyed()) {
            return;
        }
        isInfoWindowVisible = false;
        super.setBitmap(bitmap);
        setVerticalOffset(0D);
        requestRedraw();
    }

    /**
     * @return the info window view of this marker, inflated on first use.
     */
    private View getInfoWindow() {
        if (infoWindow == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a root and no attach flag, inflate attaches the layout to the new LinearLayout
            // and returns that wrapper, so the wrapper is what gets cached and rendered.
            infoWindow = inflater.inflate(R.layout.bonuspack_bubble, new LinearLayout(activity));
        }
        return infoWindow;
    }

    /**
     * Open the infowindow if it's closed, and conversely.
     */
    public void toggleInfoWindow() {
        if (isInfoWindowVisible) {
            hideInfoWindow();
        }
        else {
            showInfoWindow();
        }
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();

        if (bitmap != null) {
            bitmap.decrementRefCount();
        }
    }

    /**
     * Toggles the info window when the tap hits the marker.
     */
    @Override
    public boolean onTap(LatLong geoPoint, Point viewPosition, Point boundingBoxSize) {
        // Returning true reports the tap as handled; taps outside the marker's box return false.
        if (contains(viewPosition, boundingBoxSize)) {
            toggleInfoWindow();
            return true;
        }
        return false;
    }

    private Bitmap viewToBitmap(Context context, View view) {
        // getSize strips the mode bits, so both specs carry the UNSPECIFIED mode and the view
        // measures to its content size.
        view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()), View.MeasureSpec.getSize(view.getMeasuredHeight()));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);

        // The drawing cache is copied before it is turned off, because disabling it destroys the
        // cache.
        Drawable drawable = new BitmapDrawable(context.getResources(), android.graphics.Bitmap.createBitmap(view.getDrawingCache()));

        view.setDrawingCacheEnabled(false);

        return AndroidGraphicFactory.convertToBitmap(drawable);
    }
}
