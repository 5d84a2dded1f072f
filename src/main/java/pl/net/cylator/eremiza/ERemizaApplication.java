/*
 * Runs once at process start. It creates the mapsforge Android graphic factory, turns off square
 * frame buffers, and sets the HTTP user agent from the app name, with spaces replaced by
 * underscores, plus the installed version name. A failed version lookup is logged, and startup
 * continues.
 */
package pl.net.cylator.eremiza;

import android.app.Application;

import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.Utils;

public class ERemizaApplication extends Application
{
	@Override
    public void onCreate()
    {
        super.onCreate();
        AndroidGraphicFactory.createInstance(this);
        Parameters.SQUARE_FRAME_BUFFER = false;

        try {
            HttpConnection.setUserAgentVersion(getString(R.string.app_name).replace(' ', '_') + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            Utils.log(e);
        }
    }
}
