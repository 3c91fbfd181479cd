package t3.eldanex.gui.index;

import t3.utils.gui.icons.IconName;

/**
 * The state an index operation reports on the index manager's status line, with its icon.
 */
public enum IndexStatus {
    NONE(null), IN_PROGRESS(IconName.Refresh), SUCCESS(IconName.Success), FAILED(IconName.ErrorSmall);

    final IconName icon;

    IndexStatus(IconName icon) {
        this.icon = icon;
    }
}
