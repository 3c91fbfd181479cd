/*
 * Turns the first call of a shell statement, such as find or findOne, together with the calls
 * chained after it, into the filter, projection, sort, skip and limit of a collection query
 * description. Until parse has run, the getters return only the defaults; create runs parse
 * itself. Each call's argument text is parsed as a shell-syntax list, and its values are cast to
 * Document or Number.
 */
package t3.utils.mongoshell.model.builders;

import java.util.List;

import org.bson.Document;

import t3.utils.jsoneditor.QueryParseException;
import t3.utils.mongoshell.ShellValues;
import t3.utils.mongoshell.parser.grammar.ArgumentContext;
import t3.utils.query.model.QueryDescription;

/**
 * The parts of a find call and its chained sort, skip and limit calls; builds the query
 * description of the collection view from them.
 */
public class DescriptionFactory {

    private final ArgumentContext argument;
    private Document filter = new Document();
    private Document projection = new Document();
    private Document sort = new Document();
    private int skip;
    private int limit;

    DescriptionFactory(ArgumentContext argument) {
        this.argument = argument;
    }

    /** Reads the find arguments and chained calls; unknown calls are ignored. */
    public DescriptionFactory parse() throws QueryParseException {
        List<Object> args = ShellValues.parseList(argument.getArguments());
        filter = args.size() > 0 ? (Document) args.get(0) : new Document();
        projection = args.size() > 1 ? (Document) args.get(1) : new Document();
        // findOne reads a single document, so its limit starts at 1. A later limit call in the
        // chain overrides it, so findOne().limit(3) ends with a limit of 3.
        limit = "findOne".equals(argument.getMethod()) ? 1 : 0;
        List<ArgumentContext> calls = argument.getStatement().getCalls();
        // Only the calls after this one in the statement's chain are read. A later projection call
        // replaces the second find argument, and a repeated call keeps its last value.
        for (ArgumentContext call : calls.subList(calls.indexOf(argument) + 1, calls.size())) {
            List<Object> values = ShellValues.parseList(call.getArguments());
            Object value = values.isEmpty() ? null : values.get(0);
            switch (call.getMethod()) {
                case "sort" -> sort = (Document) value;
                case "projection" -> projection = (Document) value;
                case "skip" -> skip = ((Number) value).intValue();
                case "limit" -> limit = ((Number) value).intValue();
                default -> { }
            }
        }
        return this;
    }

    public String getCollection() {
        return argument.getStatement().getCollection();
    }

    public Document getFilter() {
        return filter;
    }

    public Document getProjection() {
        return projection;
    }

    public Document getSort() {
        return sort;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    public Object create() throws QueryParseException {
        parse();
        return QueryDescription.forCollection(null, getCollection()).withQuery(filter.toJson(), projection.toJson())
                .withSort(sort.toJson()).withSkip(skip).withLimit(limit);
    }
}
