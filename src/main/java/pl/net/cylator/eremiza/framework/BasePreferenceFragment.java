package pl.net.cylator.eremiza.framework;

import android.preference.PreferenceFragment;

/**
 * Adds no behaviour of its own to PreferenceFragment.
 */
public class BasePreferenceFragment extends PreferenceFragment {
}
