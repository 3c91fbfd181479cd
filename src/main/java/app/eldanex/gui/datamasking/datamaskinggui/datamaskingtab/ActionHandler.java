package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.UUID;

/**
 * Runs an undoable masking action, named by its id (see ActionIds).
 */
interface ActionHandler {
    void runAction(UUID actionId);
}
