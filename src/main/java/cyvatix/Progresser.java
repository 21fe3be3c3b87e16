package cyvatix;

import java.util.Locale;

/**
 * The firmware update progress dialog: one step, closed on success, the error text and Ok on
 * failure.
 */
public class Progresser extends BasicProgresser {

    public Progresser(MainFrame frame, Locale locale) {
        super(locale, "updateText", 1);
    }
}
