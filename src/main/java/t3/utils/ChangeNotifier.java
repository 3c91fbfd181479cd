package t3.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of callbacks that are all run, in the order added, when the notifier fires.
 */
public class ChangeNotifier {

    private final List<Runnable> callbacks = new ArrayList<>();

    public void add(Runnable callback) {
        callbacks.add(callback);
    }

    public void fire() {
        new ArrayList<>(callbacks).forEach(Runnable::run);
    }
}
