package t3.eldanex.mongodb.sql.completion;

import java.util.ArrayList;
import java.util.List;

import t3.utils.sql.parser.SqlNames;
import t3.utils.sql.parser.session.SqlSession;

/**
 * The words an SQL editor proposes: keywords, the collections of its database and the fields of
 * its current collection.
 */
public class ProposalSource {

    private static final List<String> KEYWORDS = List.of("SELECT", "DISTINCT", "FROM", "WHERE", "AND", "OR", "NOT", "IN",
            "LIKE", "IS NULL", "IS NOT NULL", "BETWEEN", "GROUP BY", "ORDER BY", "ASC", "DESC", "LIMIT", "OFFSET", "AS",
            "COUNT(*)", "SUM(", "AVG(", "MIN(", "MAX(");

    private final SqlSession session;

    public ProposalSource(SqlSession session) {
        this.session = session;
    }

    public List<String> getWords() {
        List<String> words = new ArrayList<>(KEYWORDS);
        session.getCollections().forEach(c -> words.add(SqlNames.isPlain(c) ? c : "[" + c + "]"));
        words.addAll(session.getCache().getFields());
        return words;
    }
}
