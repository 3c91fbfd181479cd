package t3.restore;

import com.mongodb.client.MongoClient;

import app.utils.connman.Connection3;
import t3.recovery.AnalysisService;

/**
 * The restore conflicts of a history entry, computed for the conflicts page.
 */
public class ConflictsCalculation extends AnalysisService {

    public ConflictsCalculation(Object comparison, MongoClient client, String databaseName, Connection3 historyConnection,
                                String collectionName, long timestamp) {
        super(comparison, client, databaseName, historyConnection, collectionName, timestamp);
    }
}
