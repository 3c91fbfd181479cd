package t3.utils.codegen;

import java.util.List;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.mongodb.client.model.Collation;

import app.utils.connman.Connection3;
import t3.utils.command.aggregate.AggregateCommand;
import t3.utils.query.model.AggregateQuery;
import t3.utils.query.model.QueryBase;
import t3.utils.query.model.QueryPlan;
import t3.utils.shell.MongoShell;

/**
 * Writes a find query or an aggregation as code of a language: the mongo shell, Node.js, Python
 * or Java.
 */
public class ShellFormatter {

    public static final List<String> LANGUAGES = List.of("mongo shell", "Node.js", "Python", "Java");

    private final String language;
    private Connection3 connection;

    private ShellFormatter(String language) {
        this.language = language;
    }

    /** The formatter of the language, the mongo shell's for an unknown name. */
    public static ShellFormatter getFormatter(String language) {
        return new ShellFormatter(LANGUAGES.contains(language) ? language : LANGUAGES.get(0));
    }

    /** Code for a QueryPlan, an AggregateQuery or an AggregateCommand; empty for anything else. */
    public String format(Object source) {
        connection = source instanceof QueryBase query ? query.getConnection()
                : source instanceof AggregateCommand command ? command.getConnection() : null;
        if (source instanceof QueryPlan plan) {
            return find(plan.getDatabase(), plan.getCollection(), plan.getFilterDocument(), plan.getProjectionDocument(),
                    plan.getSortDocument(), plan.getSkip(), plan.getLimit(), plan.getCollation(), plan.isAllowDiskUse());
        }
        if (source instanceof AggregateQuery query) {
            return aggregate(query.getDatabase(), query.getCollection(), query.getPipeline());
        }
        if (source instanceof AggregateCommand command) {
            return aggregate(command.getDatabase(), command.getCollection(), command.getPipeline());
        }
        return "";
    }

    private String find(String db, String coll, Document filter, Document projection, Document sort, int skip, int limit,
            Collation collation, boolean allowDiskUse) {
        String target = collection(db, coll);
        StringBuilder code = new StringBuilder(header());
        switch (language) {
            case "Python" -> {
                code.append("from bson import json_util\n\ncursor = ").append(target).append(".find(").append(value(filter))
                        .append(projection.isEmpty() ? "" : ", " + value(projection)).append(")");
                if (!sort.isEmpty()) {
                    code.append(".sort(").append(python(sort.entrySet().stream().map(e -> List.of(e.getKey(), e.getValue())).toList())).append(")");
                }
            }
            case "Java" -> code.append("FindIterable<Document> cursor = ").append(target).append(".find(").append(java(filter)).append(")")
                    .append(projection.isEmpty() ? "" : ".projection(" + java(projection) + ")")
                    .append(sort.isEmpty() ? "" : ".sort(" + java(sort) + ")");
            default -> code.append(language.equals("Node.js") ? "const { EJSON } = require(\"mongodb\").BSON;\nconst cursor = " : "").append(target)
                    .append(".find(").append(value(filter))
                    .append(projection.isEmpty() ? "" : language.equals("Node.js") ? ", { projection: " + value(projection) + " }" : ", " + value(projection)).append(")")
                    .append(sort.isEmpty() ? "" : ".sort(" + sort.toJson() + ")");
        }
        code.append(skip > 0 ? ".skip(" + skip + ")" : "").append(limit > 0 ? ".limit(" + limit + ")" : "");
        if (collation != null) {
            code.append(".collation(").append(switch (language) {
                case "Python" -> python(Document.parse(collation.asDocument().toJson()));
                case "Java" -> java(collation);
                default -> collation.asDocument().toJson();
            }).append(")");
        }
        // Disk use serves a sort only; the mongo shell and Node.js refuse it on a query without one.
        if (allowDiskUse && !sort.isEmpty()) {
            code.append(switch (language) {
                case "Python" -> ".allow_disk_use(True)";
                case "Java" -> ".allowDiskUse(true)";
                default -> ".allowDiskUse()";
            });
        }
        return code.append(footer()).toString();
    }

    private String aggregate(String db, String coll, List<Document> pipeline) {
        String target = collection(db, coll);
        String stages = switch (language) {
            case "Python" -> python(pipeline);
            case "Java" -> "Arrays.asList(" + String.join(", ", pipeline.stream().map(ShellFormatter::java).toList()) + ")";
            default -> "[" + String.join(", ", pipeline.stream().map(Document::toJson).toList()) + "]";
        };
        String prefix = switch (language) {
            case "Python" -> "cursor = ";
            case "Java" -> "AggregateIterable<Document> cursor = ";
            case "Node.js" -> "const cursor = ";
            default -> "";
        };
        return header() + prefix + target + ".aggregate(" + stages + ")" + footer();
    }

    private String collection(String db, String coll) {
        return switch (language) {
            case "Python" -> "client[" + MongoShell.quote(db) + "][" + MongoShell.quote(coll) + "]";
            case "Java" -> "client.getDatabase(" + MongoShell.quote(db) + ").getCollection(" + MongoShell.quote(coll) + ")";
            case "Node.js" -> "client.db(" + MongoShell.quote(db) + ").collection(" + MongoShell.quote(coll) + ")";
            default -> "db.getSiblingDB(" + MongoShell.quote(db) + ").getCollection(" + MongoShell.quote(coll) + ")";
        };
    }

    /** Connects to the address of the query's connection, without its password. */
    private String header() {
        String uri = MongoShell.quote(connection == null ? "mongodb://localhost:27017/" : connection.getUri());
        return switch (language) {
            case "Python" -> "from pymongo import MongoClient\n\nclient = MongoClient(" + uri + ")\n";
            case "Java" -> "MongoClient client = MongoClients.create(" + uri + ");\n";
            case "Node.js" -> "const { MongoClient } = require(\"mongodb\");\n\nconst client = new MongoClient(" + uri + ");\n";
            default -> "";
        };
    }

    private String footer() {
        return switch (language) {
            case "Python" -> "\n\nfor document in cursor:\n    print(document)\n";
            case "Java" -> ";\n\ncursor.forEach(document -> System.out.println(document.toJson()));\n";
            case "Node.js" -> ";\n\ncursor.forEach(console.log).finally(() => client.close());\n";
            default -> ";\n";
        };
    }

    /** A filter or projection written so that the language reads the same BSON values (dates, decimals ...) back. */
    private String value(Document document) {
        return switch (language) {
            case "Python" -> "json_util.loads(" + MongoShell.quote(document.toJson()) + ")";
            case "Java" -> java(document);
            case "Node.js" -> "EJSON.deserialize(" + document.toJson() + ")";
            default -> document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build());
        };
    }

    /** The collation as a builder call, each option by its builder method. */
    private static String java(Collation collation) {
        StringBuilder code = new StringBuilder("Collation.builder()");
        collation.asDocument().forEach((key, option) -> {
            String arg = option.isString() ? MongoShell.quote(option.asString().getValue())
                    : option.isBoolean() ? String.valueOf(option.asBoolean().getValue()) : String.valueOf(option.asNumber().intValue());
            code.append(switch (key) {
                case "caseFirst" -> ".collationCaseFirst(CollationCaseFirst.fromString(" + arg + "))";
                case "strength" -> ".collationStrength(CollationStrength.fromInt(" + arg + "))";
                case "alternate" -> ".collationAlternate(CollationAlternate.fromString(" + arg + "))";
                case "maxVariable" -> ".collationMaxVariable(CollationMaxVariable.fromString(" + arg + "))";
                default -> "." + key + "(" + arg + ")";
            });
        });
        return code.append(".build()").toString();
    }

    private static String java(Document document) {
        return "Document.parse(" + MongoShell.quote(document.toJson()) + ")";
    }

    /** A value as Python literal: JSON with True, False and None. */
    private static String python(Object value) {
        String json = value instanceof Document document ? document.toJson()
                : value instanceof List<?> list ? new Document("v", list).toJson().replaceFirst("^\\{\"v\": ", "").replaceFirst("}$", "")
                : String.valueOf(value);
        return json.replaceAll("\\btrue\\b", "True").replaceAll("\\bfalse\\b", "False").replaceAll("\\bnull\\b", "None");
    }
}
