/*
 * Builds a fixed table of collation locales once, when the class loads, and checks a collation
 * document option by option. LOCALE_LIST is split into code=name pairs, and these become combo
 * labels such as "Afrikaans (af)" mapped to their codes, kept in list order. options gives the
 * shared "(not set)"-first map that the per-option classes build on. findErrors checks the locale
 * against the codes and sends each other option to the check that matches its name, collecting one
 * message per problem.
 */
package t3.eldanex.gui.index.collation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.utils.document.DocumentNode;
import t3.utils.document.Field2;

/**
 * The locales a collation may name and the checks of a collation document.
 */
public final class CollationUtils {

    /**
     * Entries are split at ';' and then at '=', so a code or name must contain neither sign.
     */
    private static final String LOCALE_LIST = "simple=Simple binary comparison;af=Afrikaans;sq=Albanian;am=Amharic;ar=Arabic;"
            + "hy=Armenian;as=Assamese;az=Azerbaijani;be=Belarusian;bn=Bengali;bs=Bosnian;bg=Bulgarian;my=Burmese;ca=Catalan;"
            + "chr=Cherokee;zh=Chinese;zh_Hant=Chinese (Traditional);hr=Croatian;cs=Czech;da=Danish;nl=Dutch;dz=Dzongkha;"
            + "en=English;en_US=English (United States);en_US_POSIX=English (United States, Computer);eo=Esperanto;et=Estonian;"
            + "ee=Ewe;fo=Faroese;fil=Filipino;fi=Finnish;fr=French;fr_CA=French (Canada);gl=Galician;ka=Georgian;de=German;"
            + "de_AT=German (Austria);el=Greek;gu=Gujarati;ha=Hausa;haw=Hawaiian;he=Hebrew;hi=Hindi;hu=Hungarian;is=Icelandic;"
            + "ig=Igbo;smn=Inari Sami;id=Indonesian;ga=Irish;it=Italian;ja=Japanese;kl=Kalaallisut;kn=Kannada;kk=Kazakh;km=Khmer;"
            + "kok=Konkani;ko=Korean;ky=Kyrgyz;lk=Lakota;lo=Lao;lv=Latvian;ln=Lingala;lt=Lithuanian;dsb=Lower Sorbian;"
            + "lb=Luxembourgish;mk=Macedonian;ms=Malay;ml=Malayalam;mt=Maltese;mr=Marathi;mn=Mongolian;ne=Nepali;"
            + "se=Northern Sami;nb=Norwegian Bokmal;nn=Norwegian Nynorsk;or=Oriya;om=Oromo;ps=Pashto;fa=Persian;"
            + "fa_AF=Persian (Afghanistan);pl=Polish;pt=Portuguese;pa=Punjabi;ro=Romanian;ru=Russian;sr=Serbian;"
            + "sr_Latn=Serbian (Latin);si=Sinhala;sk=Slovak;sl=Slovenian;es=Spanish;sw=Swahili;sv=Swedish;ta=Tamil;te=Telugu;"
            + "th=Thai;bo=Tibetan;to=Tongan;tr=Turkish;uk=Ukrainian;hsb=Upper Sorbian;ur=Urdu;ug=Uyghur;vi=Vietnamese;"
            + "wae=Walser;cy=Welsh;yi=Yiddish;yo=Yoruba;zu=Zulu";

    /** Labels, e.g. "French (fr)", mapped to the locale codes, in combo order. */
    public static final Map LOCALES;

    static {
        Map locales = new LinkedHashMap();
        for (String entry : LOCALE_LIST.split(";")) {
            String[] parts = entry.split("=");
            // For example, "fr=French" becomes the label "French (fr)" mapped to "fr".
            locales.put(parts[1] + " (" + parts[0] + ")", parts[0]);
        }
        // The map is built once and shared, so it is wrapped to refuse changes by callers.
        LOCALES = Collections.unmodifiableMap(locales);
    }

    private CollationUtils() {
    }

    /** A combo map of "(not set)" and the given values, each shown as itself. */
    static Map options(String... values) {
        // Insertion order is combo order: "(not set)" comes first, then the values in the order
        // given.
        Map map = new LinkedHashMap();
        map.put("(not set)", "");
        for (String value : values) {
            map.put(value, value);
        }
        return map;
    }

    /** What is wrong with a collation document; empty when it is valid. */
    public static List<String> findErrors(DocumentNode collation) {
        List<String> errors = new ArrayList<>();
        Field2 locale = collation.getChild("locale");
        // containsValue compares codes, not labels, so "fr" passes and "French (fr)" fails; a
        // missing locale and an unknown one give the same message.
        if (locale == null || !LOCALES.containsValue(locale.getValue())) {
            errors.add("Missing or unknown locale");
        }
        // Each child is cast to Field2. The locale child was checked above and passes again in the
        // switch.
        for (Object child : collation.getChildren()) {
            Field2 field = (Field2) child;
            Object value = field.getValue();
            boolean valid;
            switch (field.getName()) {
                case "locale": valid = true; break;
                // The value must be a Number whose intValue lies from 1 to 5; for example 2.7
                // truncates to 2 and passes, while "2" as a string fails.
                case "strength": valid = value instanceof Number && StrengthOptions.hasStrength(((Number) value).intValue()); break;
                // String.valueOf turns a null value into "null", which no option list contains, so
                // null fails these three checks.
                case "caseFirst": valid = CaseFirstOptions.hasCaseFirst(String.valueOf(value)); break;
                case "alternate": valid = AlternateOptions.hasAlternate(String.valueOf(value)); break;
                case "maxVariable": valid = MaxVariableOptions.hasMaxVariable(String.valueOf(value)); break;
                case "caseLevel": case "numericOrdering": case "backwards": case "normalization": valid = value instanceof Boolean; break;
                // Any option name not listed here counts as an error.
                default: valid = false;
            }
            if (!valid) {
                errors.add("Invalid collation option " + field.getName() + ": " + value);
            }
        }
        return errors;
    }
}
