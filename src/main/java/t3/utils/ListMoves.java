package t3.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a group of items within a list, before or after an anchor item, keeping the group's order.
 * An anchor that is missing from the list puts the group at the end; an anchor inside the group
 * leaves the list unchanged.
 */
public final class ListMoves {

    private ListMoves() {
    }

    public static <T> void moveBefore(List<T> list, List<T> moved, T anchor) {
        move(list, moved, anchor, 0);
    }

    public static <T> void moveAfter(List<T> list, List<T> moved, T anchor) {
        move(list, moved, anchor, 1);
    }

    private static <T> void move(List<T> list, List<T> moved, T anchor, int offset) {
        List<T> group = new ArrayList<>(moved);
        if (group.contains(anchor)) {
            return;
        }
        list.removeAll(group);
        int index = list.indexOf(anchor);
        list.addAll(index < 0 ? list.size() : index + offset, group);
    }
}
