/*
 * Holds the latest document list; volatile, so a list set on a fetching thread is seen by readers
 * on other threads.
 */
package t3.utils.data.fetch.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents a fetch brought back.
 */
public class ResultContent {

    private volatile List documents = new ArrayList();

    public List getText() {
        return documents;
    }

    public void setText(List documents) {
        this.documents = documents;
    }
}
