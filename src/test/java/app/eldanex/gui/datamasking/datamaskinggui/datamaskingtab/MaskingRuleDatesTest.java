package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * The dates of the date masking methods survive a copy of the rule (its stored form) on a machine
 * whose language is not English.
 */
class MaskingRuleDatesTest {

    @Test
    void datesAndZoneSurviveCopyOnNonEnglishMachine() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            MaskingRule rule = new MaskingRule(SqlIdentifierKind.DATE);
            FixedDateInfo fixed = (FixedDateInfo) rule.getOptions().get(MaskingType.FIXED_DATE);
            RandomDateInfo random = (RandomDateInfo) rule.getOptions().get(MaskingType.RANDOM_DATE);
            fixed.setFixedDate(new Date(1262304000000L));
            random.setRandomInfDate(new Date(1000000000000L));
            random.setRandomSupDate(new Date(1500000000000L));
            random.setTimezoneRandomDate("Europe/Berlin");

            MaskingRule copy = rule.copy();

            assertEquals(fixed.getFixedDate(), ((FixedDateInfo) copy.getOptions().get(MaskingType.FIXED_DATE)).getFixedDate());
            assertEquals(random, copy.getOptions().get(MaskingType.RANDOM_DATE));
        } finally {
            Locale.setDefault(before);
        }
    }
}
