package t3.reports.model;

import org.bson.Document;

import t3.reports.ReportSource;

/**
 * A report: its source and its definition (name, query, sort, skip, limit, template, format and
 * schedule).
 */
public class Report {

    private final ReportSource source;
    private final Document definition;

    public Report(ReportSource source, Document definition) {
        this.source = source;
        this.definition = definition;
    }

    public ReportSource getSource() {
        return source;
    }

    public String getDatabaseName() {
        return source.getDatabaseName();
    }

    public String getCollectionName() {
        return source.getCollectionName();
    }

    /** The filter, a Document. */
    public Object getQuery() {
        return definition.get("query");
    }
}
