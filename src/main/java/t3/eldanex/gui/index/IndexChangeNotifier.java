/*
 * Lazily created process-wide single DialogModelBase instance, used to fire index events such as
 * time-series index changes.
 */
package t3.eldanex.gui.index;


public class IndexChangeNotifier extends DialogModelBase {

    private static IndexChangeNotifier instance;

    private IndexChangeNotifier(){}

    public static IndexChangeNotifier getInstance() {
        if (instance == null) {
            instance = new IndexChangeNotifier();
        }
        return instance;
    }
}
