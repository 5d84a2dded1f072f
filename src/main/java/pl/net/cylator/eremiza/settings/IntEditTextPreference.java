package pl.net.cylator.eremiza.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.Toast;

/**
 * An EditTextPreference that stores its value as an int, edits it with a number keyboard and
 * refuses values that are not numbers or lie outside the limits.
 */
public class IntEditTextPreference extends EditTextPreference {

    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This input type gives no sign key, so a negative value can't be typed even when minValue
        // allows one.
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    // Only called when a value is stored, so the default is never needed.
    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Reads the stored int back as text for the edit box and the summary.
        return String.valueOf(getPersistedInt(0));
    }

    @Override
    protected boolean persistString(String value) {
        // Throws NumberFormatException on text that is not a number, so such text must be refused
        // before it gets here.
        return persistInt(Integer.parseInt(value));
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // The summary shows the value, both when it is read back from storage and when it is newly
        // set.
        setSummary(text);
    }

    // A refused value is not stored, so the old one stays.
    @Override
    protected boolean callChangeListener(Object newValue) {
        try {
            int value = Integer.parseInt((String) newValue);
            // Both limits are inclusive. The defaults are the full int range, so only a non-number
            // is refused until limits are set.
            if (value >= minValue && value <= maxValue) {
                return super.callChangeListener(newValue);
            }
        } catch (NumberFormatException e) {
            // Not a number: refused below.
        }
        // The maximum is left out of the message while it is still Integer.MAX_VALUE.
        Toast.makeText(getContext(), "Nieprawidłowa wartość! Minimalna wartość: " + minValue
                + (maxValue < Integer.MAX_VALUE ? ", maksymalna wartość: " + maxValue : ""), Toast.LENGTH_LONG).show();
        return false;
    }
}
