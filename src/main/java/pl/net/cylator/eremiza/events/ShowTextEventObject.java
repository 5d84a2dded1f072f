package pl.net.cylator.eremiza.events;

import java.util.EventObject;

/**
 * Carries one text; the source must not be null.
 */
public class ShowTextEventObject extends EventObject {
    private final String textToShow;

    public ShowTextEventObject(Object source, String textToShow) {
        super(source);
        this.textToShow = textToShow;
    }

    public String getTextToShow() {
        return textToShow;
    }
}
