/*
 * Wraps a LocaleListWrapper and builds one from comma-separated language tags, delegating
 * equality, hashing and text to the wrapped list.
 */
package unnamed;

import java.util.Locale;

public final class LocaleListCompat {

    public static final LocaleListCompat EMPTY = new LocaleListCompat(new LocaleListWrapper(LocaleListHelper.emptyLocaleList()));
    public final LocaleListWrapper impl;

    public LocaleListCompat(final LocaleListWrapper impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLanguageTags(String languageTags) {
        if (languageTags == null || languageTags.isEmpty()) {
            // Null or empty input returns the shared EMPTY instance.
            return LocaleListCompat.EMPTY;
        } else {
            // A limit of -1 keeps trailing empty strings, so "en," yields two tags, the second one
            // empty.
            String[] tags = languageTags.split(",", -1);
            Locale[] locales = new Locale[tags.length];

            for (int i = 0; i < locales.length; ++i) {
                locales[i] = LocaleHelper.forLanguageTag(tags[i]);
            }

            return new LocaleListCompat(new LocaleListWrapper(LocaleListHelper.createLocaleList(locales)));
        }
    }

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
