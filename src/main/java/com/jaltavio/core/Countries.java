/*
 * Every ISO 3166 country the platform's locale data knows, by English name, with its alpha-2 and
 * alpha-3 codes. The payment screen matches a country code against this list and the country
 * picker shows it.
 */
package com.jaltavio.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public final class Countries {
    public static final List<Country> COUNTRIES = load();

    private Countries() {
    }

    private static List<Country> load() {
        List<Country> countries = new ArrayList<>();
        for (String alpha2 : Locale.getISOCountries()) {
            Locale locale = new Locale("", alpha2);
            try {
                String alpha3 = locale.getISO3Country();
                if (!alpha3.isEmpty())
                    countries.add(new Country(locale.getDisplayCountry(Locale.ENGLISH), alpha2, alpha3));
            } catch (MissingResourceException ignored) { }
        }
        Collections.sort(countries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return Collections.unmodifiableList(countries);
    }
}
