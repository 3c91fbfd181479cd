package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.rules;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.session.MaskingSession;

/**
 * A masking session for a one-off masking pass, such as a preview, that keeps no history of its own.
 */
public class DefaultMaskingRules extends MaskingSession {
}
