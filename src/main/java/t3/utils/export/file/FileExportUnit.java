/*
 * Base for text export formats. Subclasses supply the file extension and the per-document write,
 * plus optional begin and end hooks. This class sends that output to a file or to the clipboard.
 * openWriter is called once per source and returns a dispatch writer whose begin, write, finish
 * and close map onto those hooks. Clipboard writers all append to one shared buffer, which done()
 * hands to the clipboard and then drops. render drives the same hooks into a string for previews,
 * and the run helper rethrows any IOException from a hook as UncheckedIOException.
 */
package t3.utils.export.file;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;

import t3.utils.DocumentConverter;
import t3.utils.document.Document2;
import t3.utils.export.ClipboardLocation;
import t3.utils.export.source.ExportSource;
import t3.utils.export.unit.ExportUnit;
import t3.utils.pipeline.dispatch.writer.DispatchContext;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;

/**
 * An export unit that writes text: to its file, or to the clipboard. A source that stands for
 * several collections writes one file per collection next to the target file.
 */
public abstract class FileExportUnit extends ExportUnit {

    /**
     * Null until the first clipboard writer opens, and null again after done(). In between, every
     * source of the export appends its text here.
     */
    private StringWriter clipboardText;

    protected FileExportUnit(ExportSource source) {
        super(source);
    }

    public abstract String getExtension();

    protected void begin(Writer out) throws IOException {
    }

    protected abstract void write(Writer out, Document document, long index) throws IOException;

    protected void end(Writer out) throws IOException {
    }

    /** The text this unit writes for the documents, for previews. */
    public String render(List documents) {
        // Indices start at 0 and follow list order, matching the numbering of the dispatch writer.
        StringWriter out = new StringWriter();
        run(() -> {
            begin(out);
            for (int i = 0; i < documents.size(); i++) {
                write(out, (Document) documents.get(i), i);
            }
            end(out);
        });
        return out.toString();
    }

    @Override
    protected IDispatchDocumentWriter openWriter(ExportSource source, boolean several) throws IOException {
        Writer out;
        if (getTarget().getLocation() instanceof ClipboardLocation) {
            // An existing buffer is reused, so a multi-source export gathers all its text before
            // done() copies it.
            clipboardText = clipboardText == null ? new StringWriter() : clipboardText;
            out = clipboardText;
        } else {
            Path path = getTarget().getPath();
            // For example, target /out/data.csv, database shop, collection orders and extension
            // csv give /out/shop.orders.csv.
            if (several) {
                path = path.resolveSibling(source.getDatabaseName() + "." + source.getCollectionName() + "." + getExtension());
            }
            // A bare file name has no parent, so no folder is created. Otherwise missing folders
            // are created before the file opens.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            // By default this creates the file, or truncates it if it already exists.
            out = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
        }
        return new IDispatchDocumentWriter() {
            // Counts the documents passed to this writer, starting at 0 for each opened target.
            private long index;

            @Override
            public void begin() {
                run(() -> FileExportUnit.this.begin(out));
            }

            @Override
            public void write(Document2 document, DispatchContext context) {
                run(() -> FileExportUnit.this.write(out, DocumentConverter.convert(document), index++));
            }

            @Override
            public void finish(DispatchContext context) {
                run(() -> end(out));
            }

            @Override
            public void close() {
                run(() -> {
                    // The clipboard buffer stays open because later writers and done() still use
                    // it.
                    if (out != clipboardText) {
                        out.close();
                    }
                });
            }
        };
    }

    private interface IoAction {
        void run() throws IOException;
    }

    private static void run(IoAction action) {
        try {
            action.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void done() {
        // The buffer is set only if a clipboard writer was opened. The cast relies on the target
        // still being a clipboard location.
        if (clipboardText != null) {
            ((ClipboardLocation) getTarget().getLocation()).write(clipboardText.toString());
            clipboardText = null;
        }
    }

    @Override
    public boolean hasValidTarget() {
        // A collection target is not a file, so this unit rejects it.
        if (getTarget() == null || getTarget().isCollection()) {
            return false;
        }
        Path path = getTarget().getPath();
        // A null path is accepted. Otherwise the file name must be non-blank and the parent must
        // not be an existing regular file. For example, report.csv with no parent passes, while
        // x/y.csv fails if x is an existing file.
        return path == null || path.getFileName() != null && !path.getFileName().toString().isBlank()
                && (path.getParent() == null || !Files.isRegularFile(path.getParent()));
    }
}
