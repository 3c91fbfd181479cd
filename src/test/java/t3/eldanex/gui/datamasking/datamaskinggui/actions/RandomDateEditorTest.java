package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.RandomDateInfo;
import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * The field masking dialog shows a rule's random-date range and saves it back each time the rule
 * is shown again; outside GMT the range must not move.
 */
class RandomDateEditorTest {

    @Test
    void shownRangeIsSavedUnchangedOutsideGmt() {
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Shell shell = new Shell(Display.getDefault());
        try {
            MaskingRule rule = new MaskingRule(SqlIdentifierKind.DATE);
            RandomDateInfo info = (RandomDateInfo) rule.getOptions().get(MaskingType.RANDOM_DATE);
            info.setRandomInfDate(new Date(1000000000000L));
            info.setRandomSupDate(new Date(1500000000000L));

            RandomDateEditor editor = new RandomDateEditor(shell, (event, arg) -> { });
            editor.load(rule);
            editor.save(rule);

            assertEquals(new Date(1000000000000L), info.getRandomInfDate());
            assertEquals(1500000000L, info.getRandomSupDate().getTime() / 1000);
        } finally {
            shell.dispose();
            TimeZone.setDefault(before);
        }
    }
}
