package pl.net.cylator.eremiza.framework;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

/**
 * Calls onAttachToContext once on attach: onAttach(Context) exists from API 23 and then also calls
 * onAttach(Activity), which handles older versions only.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 onAttach(Context) has already run the hook, so calling it here too would run
        // it twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Override for setup needing the context; runs once per attach on every API level.
     */
    protected void onAttachToContext(Context context) {
    }
}
