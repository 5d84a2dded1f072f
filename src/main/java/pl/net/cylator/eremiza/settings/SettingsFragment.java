/*
 * Builds the settings screen from an XML resource and adds a map style menu taken from the map
 * render theme. Parsing the theme in onCreate calls back into getCategories, which stores the
 * style menu; createRenderthemeMenu then turns it into a style list and overlay checkboxes.
 * Between onActivityCreated and onDestroyView, preference changes are watched. Style and some map
 * display keys purge the tile caches, and any other key sets setupNeeded. When the view goes away,
 * setupNeeded causes the app to be set up again from the stored preferences, but only if a user is
 * logged in.
 */
package pl.net.cylator.eremiza.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.rule.RenderThemeHandler;

import pl.net.cylator.eremiza.MapFragment;
import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.BasePreferenceFragment;
import pl.net.cylator.eremiza.framework.Constants;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.User;

public class SettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, XmlRenderThemeMenuCallback {

    /**
     * Category that createRenderthemeMenu empties and refills on each rebuild.
     */
    private PreferenceCategory renderthemeMenu;
    /**
     * Set only by getCategories during theme parsing; stays null if parsing never reaches the
     * callback.
     */
    private XmlRenderThemeStyleMenu renderthemeOptions;
    private SharedPreferences prefs;
    /**
     * Set by onSharedPreferenceChanged and read in onDestroyView, so many changes lead to at most
     * one setUp.
     */
    private boolean setupNeeded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before the theme is parsed, because getCategories passes prefs to
        // getMapCategories.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        addPreferencesFromResource(R.xml.settings);

        // Parsing the theme calls back into getCategories, which stores the style menu
        XmlRenderTheme xmlRenderTheme = MapFragment.getMapRenderTheme(getActivity(), this);
        try {
            // The result is dropped; the call only runs to trigger getCategories. A failure is
            // logged and renderthemeOptions may stay null, and the style menu is then not built.
            RenderThemeHandler.getRenderTheme(AndroidGraphicFactory.INSTANCE, new DisplayModel(), xmlRenderTheme);
        } catch (Exception e) {
            Utils.log(e);
        }

        renderthemeMenu = (PreferenceCategory) findPreference(getString(R.string.RENDERTHEME_MENU));

        // These casts and setters need the settings XML to declare each key as an
        // IntEditTextPreference.
        IntEditTextPreference returnInterval = (IntEditTextPreference) findPreference(getString(R.string.MAP_RETURN_INTERVAL_SETTING));
        returnInterval.setMinValue(1);
        returnInterval.setDialogMessage("Minimalny czas: 1 minuta");

        IntEditTextPreference sisRefreshInterval = (IntEditTextPreference) findPreference(getString(R.string.MAP_SIS_REFRESH_INTERVAL_SETTING));
        // The limit comes from Constants, while the dialog text is a fixed string.
        sisRefreshInterval.setMinValue(Constants.MIN_SIS_REFRESH_INTERVAL);
        sisRefreshInterval.setDialogMessage("Minimalny odstęp: 10 sekund");

        IntEditTextPreference scrollingSpeed = (IntEditTextPreference) findPreference(getString(R.string.ALARM_SCROLL_DESCRIPTION_SPEED_SETTING));
        scrollingSpeed.setMinValue(1);
        scrollingSpeed.setMaxValue(100);
        scrollingSpeed.setDialogMessage("Minimalna szybkość: 1, maksymalna szybkość: 100");

        IntEditTextPreference normalZoomLevel = (IntEditTextPreference) findPreference(getString(R.string.MAP_NORMAL_ZOOM_LEVEL_SETTING));
        normalZoomLevel.setMinValue(7);
        normalZoomLevel.setMaxValue(19);
        normalZoomLevel.setDialogMessage("Minimalny poziom: 7, maksymalny poziom: 19");

        IntEditTextPreference alarmZoomLevel = (IntEditTextPreference) findPreference(getString(R.string.MAP_ALARM_ZOOM_LEVEL_SETTING));
        alarmZoomLevel.setMinValue(7);
        alarmZoomLevel.setMaxValue(19);
        alarmZoomLevel.setDialogMessage("Minimalny poziom: 7, maksymalny poziom: 19");

        // Without the style menu, as when the theme failed to parse, there is nothing to build.
        if (renderthemeOptions != null) {
            createRenderthemeMenu();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Example: the style list key rebuilds the menu and purges caches; an overlay checkbox key
        // only purges; the return interval key sets setupNeeded. When renderthemeOptions is null,
        // renderthemeMenu is never searched.
        boolean handled = false;
        if (renderthemeOptions != null) {
            if (renderthemeOptions.getId().equals(key)) {
                // Overlays belong to one style, so the checkboxes must be rebuilt to match the
                // newly chosen style.
                createRenderthemeMenu();
                handled = true;
            } else if (renderthemeMenu.findPreference(key) != null) {
                handled = true;
            }
        }
        // Map style and display changes only need fresh tiles; anything else needs a new setup
        if (!handled && !getString(R.string.MAP_USE_OFFLINE_SETTING).equals(key)
                && !getString(R.string.MAP_SHOW_EMERGENCY_SETTING).equals(key)
                && !getString(R.string.MAP_SHOW_OPERATING_AREAS_SETTING).equals(key)) {
            setupNeeded = true;
        } else {
            // Purging drops cached tiles so the map is drawn again with the new style or display
            // settings.
            for (TileCache cache : Operations.getInstance().getMapTileCaches()) {
                cache.purge();
            }
        }
    }

    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu menu) {
        // Keeping the menu here is how onCreate learns the style options, because the parse result
        // itself is discarded.
        this.renderthemeOptions = menu;
        return MapFragment.getMapCategories(menu, prefs);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroyView, so changes are tracked only while the
        // view exists.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        User currentUser = Operations.getInstance().getCurrentUser();
        // The config is built from prefs as they stand when the view closes, so it holds every
        // change made on the screen.
        if (setupNeeded && currentUser != null) {
            Operations.getInstance().setUp(Utils.createConfig(prefs, getResources(), currentUser));
        }
        super.onDestroyView();
    }

    /**
     * Makes two passes over the same layer map: the first counts visible layers to size the
     * arrays, and the second fills them in the same order so entries[i] matches entryValues[i].
     * For example, 3 layers with 2 visible give arrays of length 2.
     */
    private void createRenderthemeMenu() {

        // Clearing first keeps a rebuild after a style change from adding a second list and stale
        // checkboxes.
        renderthemeMenu.removeAll();

        ListPreference listPreference = new ListPreference(getActivity());
        listPreference.setKey(renderthemeOptions.getId());
        listPreference.setTitle("Styl mapy");
        String language = Locale.getDefault().getLanguage();
        int counter = 0;
        Map<String, XmlRenderThemeStyleLayer> options = renderthemeOptions.getLayers();
        for (XmlRenderThemeStyleLayer style : options.values()) {
            if (style.isVisible()) {
                counter++;
            }
        }
        CharSequence[] items = new CharSequence[counter];
        CharSequence[] itemValues = new CharSequence[counter];
        counter = 0;
        for (XmlRenderThemeStyleLayer style : options.values()) {
            if (style.isVisible()) {
                items[counter] = style.getTitle(language);
                itemValues[counter] = style.getId();
                ++counter;
            }
        }
        listPreference.setEntries(items);
        listPreference.setEntryValues(itemValues);
        listPreference.setEnabled(true);
        listPreference.setPersistent(true);
        listPreference.setDefaultValue(renderthemeOptions.getDefaultValue());

        // Added to the screen before getValue is read, so the stored value can be loaded into the
        // list.
        renderthemeMenu.addPreference(listPreference);

        String selectedValue = listPreference.getValue();
        // A missing value, or an id that is not a layer of this menu, falls back to the menu's
        // default layer, which keeps getLayer below from being asked for an unknown id.
        if (selectedValue == null || !renderthemeOptions.getLayers().containsKey(selectedValue)) {
            selectedValue = renderthemeOptions.getLayer(renderthemeOptions.getDefaultValue()).getId();
        }
        listPreference.setSummary(renderthemeOptions.getLayer(selectedValue).getTitle(language));

        // Only the overlays of the selected style get checkboxes, and each is stored under the
        // overlay's own id.
        for (XmlRenderThemeStyleLayer overlay : renderthemeOptions.getLayer(selectedValue).getOverlays()) {
            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(getActivity());
            checkBoxPreference.setKey(overlay.getId());
            checkBoxPreference.setPersistent(true);
            checkBoxPreference.setTitle(overlay.getTitle(language));
            // When no preference with this key is on the screen yet, the overlay's own enabled
            // flag gives the initial checked state.
            if (findPreference(overlay.getId()) == null) {
                checkBoxPreference.setChecked(overlay.isEnabled());
            }
            renderthemeMenu.addPreference(checkBoxPreference);
        }
    }
}
