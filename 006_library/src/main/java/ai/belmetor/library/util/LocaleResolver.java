package ai.belmetor.library.util;

import ai.belmetor.library.core.InstabugCore;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Extracts logic related to locale resolution, normalization, and support decisions.
 */
final class LocaleResolver {
    /**
     * Keys are the supported languages; each list holds the countries that form a supported
     * variant and is empty when only the bare language is used.
     */
    static final Map<String, List<String>> countriesByLanguage = new HashMap<>();
    /**
     * Both codes mean Norwegian and resolve to the same tag.
     */
    private static final Set<String> norwegianAliases = new HashSet<>();
    private final Context context;

    static {
        // A language must be added here or to the alias set to be supported; anything else
        // resolves to "default".
        countriesByLanguage.put("en", getCountriesForLanguage("en"));
        countriesByLanguage.put("ar", getCountriesForLanguage("ar"));
        countriesByLanguage.put("cs", getCountriesForLanguage("cs"));
        countriesByLanguage.put("da", getCountriesForLanguage("da"));
        countriesByLanguage.put("de", getCountriesForLanguage("de"));
        countriesByLanguage.put("es", getCountriesForLanguage("es"));
        countriesByLanguage.put("fr", getCountriesForLanguage("fr"));
        countriesByLanguage.put("it", getCountriesForLanguage("it"));
        countriesByLanguage.put("ja", getCountriesForLanguage("ja"));
        countriesByLanguage.put("ko", getCountriesForLanguage("ko"));
        countriesByLanguage.put("nl", getCountriesForLanguage("nl"));
        countriesByLanguage.put("no", getCountriesForLanguage("no"));
        countriesByLanguage.put("pl", getCountriesForLanguage("pl"));
        countriesByLanguage.put("pt", getCountriesForLanguage("pt"));
        countriesByLanguage.put("ru", getCountriesForLanguage("ru"));
        countriesByLanguage.put("sk", getCountriesForLanguage("sk"));
        countriesByLanguage.put("sv", getCountriesForLanguage("sv"));
        countriesByLanguage.put("tr", getCountriesForLanguage("tr"));
        countriesByLanguage.put("zh", getCountriesForLanguage("zh"));
        countriesByLanguage.put("fi", getCountriesForLanguage("fi"));
        countriesByLanguage.put("az", getCountriesForLanguage("az"));
        countriesByLanguage.put("hu", getCountriesForLanguage("hu"));
        countriesByLanguage.put("ca", getCountriesForLanguage("ca"));

        // "no" is also a map key, but "nb" is supported only through this set.
        norwegianAliases.add("no");
        norwegianAliases.add("nb");
    }

    LocaleResolver(final Context context) {
        this.context = context;
    }

    /**
     * Only zh, pt and ca have variants. The first country in each list is the fallback, so list
     * order matters. All other languages get an immutable empty list.
     */
    static List<String> getCountriesForLanguage(final String language) {
        List<String> countries = new ArrayList<>();
        switch (language) {
            case ("zh"):
                countries.add("CN");
                countries.add("TW");
                break;
            case ("pt"):
                countries.add("PT");
                countries.add("BR");
                break;
            case ("ca"):
                countries.add("ES");
                break;
            default:
                return Collections.emptyList();
        }
        return countries;
    }

    /**
     * @internal
     * <p>
     * Resolves locale based
     * on predefined aliases and unsupported languages.
     *
     * @param language The language code.
     * @param country  The country code.
     * @return Resolved locale as a string.
     */
    private String resolveLocale(final String language, final String country) {
        // Branch order matters: Norwegian is checked first because "no" has an empty country list
        // and "nb" has none, so the next branch would return plain "no" or "nb".
        if (isSupportedLanguage(language) && isNorwegian(language)) {
            return normalizeNorwegian(language);
        } else if (isSupportedLanguage(language) && isLanguageWithoutCountries(language)) {
            return language;
        } else if (isSupportedLanguage(language) && isSupportedVariant(language, country)) {
            // For example, zh with TW gives "zh-TW".
            return language + "-" + country;
        } else if (isSupportedLanguage(language) && !isSupportedVariant(language, country)) {
            // An unlisted country falls back to the first listed one: pt with AO gives "pt-PT", ca
            // with FR gives "ca-ES". Languages without countries never reach this branch, so the
            // empty default country does not appear here.
            return language + "-" + getDefaultCountry(language);
        }
        return "default";
    }

    /**
     * @internal
     * <p>
     * "no" and "nb" are both Norwegian
     * and both resolve to "nb-NO".
     *
     * @param language The language code.
     * @return Resolved locale.
     */
    private String normalizeNorwegian(final String language) {
        if (language.equals("no") || language.equals("nb")) {
            return "nb-NO";
        }
        return "default";
    }

    /**
     * @internal
     * <p>
     * Retrieves the default country
     * for a given language.
     *
     * @param language The language code.
     * @return The default country code or an empty string.
     */
    private String getDefaultCountry(final String language) {
        List<String> countries = getCountriesForLanguage(language);
        // Empty string for languages without variants.
        return countries.size() > 0 ? countries.get(0) : "";
    }

    /**
     * @return The current language tag based on context.
     * @internal
     * <p>
     * Returns the
     * current locale tag based on
     * the context's locale.
     */
    String getCurrentLocaleTag() {
        return getLocaleTag(InstabugCore.getLocale(context));
    }

    /**
     * @param locale The locale to generate the tag for.
     * @return The generated locale tag.
     * @internal
     * <p>
     * Returns the locale tag
     * for a given locale.
     */
    String getLocaleTag(final Locale locale) {
        final String language = locale.getLanguage();
        final String country = locale.getCountry();

        // resolveLocale checks support again; both paths give "default" for unsupported languages.
        if (isSupportedLanguage(language)) {
            return resolveLocale(language, country);
        }
        return "default";
    }

    /**
     * @param language The language to verify.
     * @return True if the language is supported, false otherwise.
     * @internal
     * <p>
     * Checks if the given
     * language is supported.
     */
    boolean isSupportedLanguage(final String language) {
        // Accepts "nb" even though it has no map entry.
        return countriesByLanguage.containsKey(language) || norwegianAliases.contains(language);
    }

    /**
     * @param language The language to check.
     * @return True if the language has no country, false otherwise.
     * @internal
     * <p>
     * Verifies if a language is
     * missing countries.
     */
    boolean isLanguageWithoutCountries(final String language) {
        if (!isSupportedLanguage(language)) {
            return false;
        }
        List<String> countriesForLanguage = countriesByLanguage.get(language);
        // Null covers "nb", which is only an alias, so "nb" counts as having no countries.
        return countriesForLanguage == null || countriesForLanguage.isEmpty();
    }

    /**
     * @param language The language code.
     * @param country  The country code.
     * @return True if the variant is supported, false otherwise.
     * @internal
     * <p>
     * Checks if a language-country
     * pair is supported.
     */
    boolean isSupportedVariant(final String language, final String country) {
        if (!isSupportedLanguage(language)) {
            return false;
        }
        List<String> countriesForLanguage = countriesByLanguage.get(language);
        // The country must match exactly, e.g. "br" does not match "BR".
        return countriesForLanguage != null && countriesForLanguage.contains(country);
    }

    /**
     * @param language The language to check.
     * @return True if it's Norwegian, false otherwise.
     * @internal
     * <p>
     * Determines if the provided
     * language is Norwegian.
     */
    boolean isNorwegian(final String language) {
        return norwegianAliases.contains(language);
    }
}
