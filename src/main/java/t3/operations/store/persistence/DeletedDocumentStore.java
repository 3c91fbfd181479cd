/*
 * Stores a collection's delete history as plain files under the folder that the database reference
 * gives for it. Each operation id names one summary file and one documents file. The summary file
 * is rewritten whole on insert and update, and batches are appended to the documents file. Every
 * path lookup creates its folder first, so reads on a fresh collection find empty folders instead
 * of failing. All I/O and parse failures surface as StoreException.
 */
package t3.operations.store.persistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import t3.operations.store.DatabaseRef;
import t3.operations.store.model.DeletedDocument;
import t3.operations.store.model.OperationSummary;

/**
 * Keeps the copies of deleted documents of a database's collections in files: per collection a
 * "summaries" folder with one JSON file per operation, and a "documents" folder with one file per
 * operation holding a document as JSON on each line.
 */
public class DeletedDocumentStore {
    private final DatabaseRef database;

    public DeletedDocumentStore(DatabaseRef database) {
        this.database = database;
    }

    /**
     * Creates only the collection's own folder, since resolving an empty name leaves the path
     * unchanged.
     */
    public void init(String collectionName) throws StoreException {
        folder(collectionName, "");
    }

    public void prepareStorage(String collectionName) throws StoreException {
        folder(collectionName, "documents");
    }

    public void prepareSummaries(String collectionName) throws StoreException {
        folder(collectionName, "summaries");
    }

    /**
     * Overwrites any summary already kept under the same id, since CREATE with TRUNCATE_EXISTING
     * replaces the file's content.
     */
    public void insertSummary(String collectionName, OperationSummary summary) throws StoreException {
        write(summaryFile(collectionName, summary.getId()), List.of(summary.toJson()), StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Replaces the summary of the operation; returns the number of summaries changed, 0 when the
     * operation has none.
     */
    public int updateSummary(String collectionName, OperationSummary summary) throws StoreException {
        // Checked before writing because write would otherwise create the file, so only an
        // existing summary is replaced.
        Path file = summaryFile(collectionName, summary.getId());
        if (!Files.exists(file)) {
            return 0;
        }
        write(file, List.of(summary.toJson()), StandardOpenOption.TRUNCATE_EXISTING);
        return 1;
    }

    /**
     * Appends the documents to the files of their operations and returns how many were stored.
     */
    public int storeDocuments(String collectionName, List<DeletedDocument> documents) throws StoreException {
        // Groups lines by operation id in first-seen order, so each operation's file gets a single
        // append. Documents of operations 5, 5 and 7 give two appends and a result of 3.
        Map<Long, List<String>> lines = new LinkedHashMap<>();
        for (DeletedDocument document : documents) {
            lines.computeIfAbsent(document.getOperationId(), id -> new ArrayList<>()).add(document.getJson());
        }
        for (Map.Entry<Long, List<String>> entry : lines.entrySet()) {
            write(documentsFile(collectionName, entry.getKey()), entry.getValue(), StandardOpenOption.APPEND);
        }
        return documents.size();
    }

    /**
     * The summaries of the collection's operations, the latest first.
     */
    public List<OperationSummary> listSummaries(String collectionName) throws StoreException {
        List<OperationSummary> result = new ArrayList<>();
        // Creating the folder here makes a collection with no history list as empty.
        Path dir = folder(collectionName, "summaries");
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                result.add(OperationSummary.parse(Files.readString(file, StandardCharsets.UTF_8).trim()));
            }
        } catch (IOException | RuntimeException e) {
            // One unreadable or malformed summary file fails the whole listing, because parse
            // errors are caught as RuntimeException too.
            throw new StoreException("Cannot read the history of " + collectionName, e);
        }
        result.sort(Comparator.comparing(OperationSummary::getTime).reversed());
        return result;
    }

    /**
     * The JSON of the documents kept by an operation, at most limit of them (all for 0).
     */
    public List<String> readDocuments(String collectionName, long operationId, int limit) throws StoreException {
        Path file = documentsFile(collectionName, operationId);
        // An operation without a documents file yields an empty, modifiable list.
        if (!Files.exists(file)) {
            return new ArrayList<>();
        }
        try (Stream<String> lines = Files.lines(file, StandardCharsets.UTF_8)) {
            // A limit of 0 or less reads every line, and a limit of 50 on a 120-line file returns
            // the first 50. The copy gives callers a modifiable list.
            return new ArrayList<>(lines.limit(limit > 0 ? limit : Long.MAX_VALUE).toList());
        } catch (IOException | RuntimeException e) {
            throw new StoreException("Cannot read the deleted documents of " + collectionName, e);
        }
    }

    public void delete(String collectionName, long operationId) throws StoreException {
        try {
            // Removes the documents before the summary, so if the first removal fails, the summary
            // stays and the entry is still listed.
            Files.deleteIfExists(documentsFile(collectionName, operationId));
            Files.deleteIfExists(summaryFile(collectionName, operationId));
        } catch (IOException e) {
            throw new StoreException("Cannot remove the history entry of " + collectionName, e);
        }
    }

    public void clear(String collectionName) throws StoreException {
        try {
            // folder() creates the collection's folder first, so clearing a collection with no
            // history still succeeds.
            FileUtils.deleteDirectory(folder(collectionName, "").toFile());
        } catch (IOException e) {
            throw new StoreException("Cannot clear the history of " + collectionName, e);
        }
    }

    private Path summaryFile(String collectionName, long id) throws StoreException {
        return folder(collectionName, "summaries").resolve(id + ".json");
    }

    private Path documentsFile(String collectionName, long id) throws StoreException {
        return folder(collectionName, "documents").resolve(id + ".jsonl");
    }

    /**
     * Turns a missing settings folder into an IOException so that one catch reports it;
     * createDirectories accepts folders that already exist.
     */
    private Path folder(String collectionName, String name) throws StoreException {
        Path dir = database.getCollectionDir(collectionName);
        try {
            if (dir == null) {
                throw new IOException("The settings folder can't be written");
            }
            return Files.createDirectories(dir.resolve(name));
        } catch (IOException e) {
            throw new StoreException("Cannot prepare the history folder of " + collectionName, e);
        }
    }

    /**
     * Always opens the file with CREATE and WRITE. The mode adds APPEND for documents or
     * TRUNCATE_EXISTING for summaries, and each line gets a line separator.
     */
    private static void write(Path file, List<String> lines, StandardOpenOption mode) throws StoreException {
        try {
            Files.write(file, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
        } catch (IOException e) {
            throw new StoreException("Cannot write " + file, e);
        }
    }
}
