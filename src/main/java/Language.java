/**
 * Language table: languageNames alternates a code with its display name; fontMap is null.
 */
public class Language {
    public static final int[] fontMap = null;
    public static final String[] languageNames = new String[]{"en", "English", "fr", "Fran\u00e7ais", "it", "Italiano", "de", "Deutsch", "es", "Espa\u00f1ol", "pt", "Portugu\u00eas", "ptbr", "Portugu\u00eas Br"};
}
