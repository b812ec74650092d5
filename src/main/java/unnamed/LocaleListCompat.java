package unnamed;

import java.util.Locale;

public final class LocaleListCompat {

    public static final LocaleListCompat EMPTY = new LocaleListCompat(new LocaleListWrapper(LocaleListHelper.emptyLocaleList()));
    public final LocaleListWrapper impl;

    public LocaleListCompat(final LocaleListWrapper impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLanguageTags(String str) {
        // Null and empty input both return the shared EMPTY instance.
        if (str == null || str.isEmpty()) {
            return LocaleListCompat.EMPTY;
        } else {
            // Limit -1 keeps trailing empty pieces, so "en," yields two tags, the second empty.
            String[] arrayOfString = str.split(",", -1);
            Locale[] arrayOfLocale = new Locale[arrayOfString.length];

            for (int i = 0; i < arrayOfLocale.length; ++i) {
                arrayOfLocale[i] = LocaleHelper.forLanguageTag(arrayOfString[i]);
            }

            return new LocaleListCompat(new LocaleListWrapper(LocaleListHelper.createLocaleList(arrayOfLocale)));
        }
    }

    /**
     * Equality is delegated to the wrapped list.
     */
    public final boolean equals(final Object o) {
        return o instanceof LocaleListCompat && this.impl.equals(((LocaleListCompat) o).impl);
    }

    public final int hashCode() {
        return this.impl.localeList.hashCode();
    }

    public final String toString() {
        return this.impl.localeList.toString();
    }
}
