/*
 * Gets the ICU decimal format symbols for a given locale through one static call.
 */
package unnamed;

import android.icu.text.DecimalFormatSymbols;

import java.util.Locale;

public abstract class DecimalFormatUtil {
	public static DecimalFormatSymbols getDecimalFormatSymbols(Locale locale) {
		return DecimalFormatSymbols.getInstance(locale);
	}
}
