/*
 * Gathers the ids of the undoable masking actions and commands in one place, each copied from its
 * class's static id when ActionIds is initialised.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

import java.util.UUID;

/**
 * The ids of the undoable masking actions.
 */
public final class ActionIds {
    public static final UUID ADD_CHILD = AddChildAction.actionId;
    public static final UUID ADD_SIBLING = AddSiblingAction.actionId;
    public static final UUID MASK_TYPES = MaskTypesCommand.TYPE_ID;
    public static final UUID MASK_IN_PLACE = MaskInPlaceCommand.TYPE_ID;
    public static final UUID CHANGE_SOURCE = SourceChangeAction.actionId;
    public static final UUID CHANGE_TARGET = TargetCollectionCommand.TYPE_ID;

    private ActionIds() {
    }
}
