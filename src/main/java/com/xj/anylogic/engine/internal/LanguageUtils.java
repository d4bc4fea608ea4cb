package com.xj.anylogic.engine.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The language of the runtime's texts.
 */
public class LanguageUtils {

	/**
	 * The locale of the system, taken before anything changes the default.
	 */
	public static final Locale SYSTEM_LOCALE = Locale.getDefault();

	/**
	 * Languages that Swing's own dialogs are translated into.
	 */
	private static final List<String> SWING_LANGUAGES = Arrays.asList(
			"en", "de", "es", "fr", "it", "ja", "ko", "pt", "sv", "zh"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

	/**
	 * Returns the locale of the language that the runtime's texts are in: the system's language
	 * where the message bundle has a translation for it, otherwise English.
	 */
	public static Locale getLanguageLocale() {
		String language = SYSTEM_LOCALE.getLanguage();
		// Only a messages file next to Messages is looked up, with the language alone, so the
		// returned locale carries no country. Each call repeats the lookup.
		return Messages.class.getResource("messages_" + language + ".properties") != null //$NON-NLS-1$ //$NON-NLS-2$
				? new Locale(language) : Locale.ENGLISH;
	}

	/**
	 * Returns true when Swing's own dialogs are translated into the runtime's language.
	 */
	public static boolean isLanguageSupportedBySwing() {
		return SWING_LANGUAGES.contains(getLanguageLocale().getLanguage());
	}

	/**
	 * Returns the names of a resource's language variants, the most specific first, as the message
	 * bundles name them: base_language_COUNTRY + suffix, base_language + suffix, base + suffix.
	 */
	public static String[] buildNLSResourceVariants(String baseName, String suffix) {
		// For German, base "help" and suffix ".html" give "help_de.html" and then "help.html".
		Locale locale = getLanguageLocale();
		List<String> variants = new ArrayList<String>();
		if (locale.getCountry().length() > 0)
			variants.add(baseName + '_' + locale.getLanguage() + '_' + locale.getCountry() + suffix);
		if (locale.getLanguage().length() > 0)
			variants.add(baseName + '_' + locale.getLanguage() + suffix);
		// The bare base name always comes last, as the fallback.
		variants.add(baseName + suffix);
		return variants.toArray(new String[variants.size()]);
	}
}
