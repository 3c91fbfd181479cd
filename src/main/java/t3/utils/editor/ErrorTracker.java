/*
 * Keeps an editor's error annotations in step with a debounced parser. The constructor registers
 * update as a parser listener, so each parse result replaces the previous annotations. attach
 * swaps editors by detaching first and then annotating at once. detach removes from the annotation
 * model only the annotations this tracker added. Error positions are problem offsets shifted by
 * the offset of the supplier's current region, and errorCount is refreshed on every update even
 * when no editor is attached.
 */
package t3.utils.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;

import t3.utils.shell.parser.model.ParsedQuery;

/**
 * Marks the syntax errors of the parsed shell script in an editor, as error annotations placed
 * relative to the editor's current region.
 */
public class ErrorTracker {

    private final DebouncedQueryParser parser;
    /**
     * Gives the region the parsed text occupies in the document; a null region clears the old
     * marks and adds none.
     */
    private final Supplier<IRegion> region;
    /**
     * The annotations this tracker added, so removal touches only these and leaves other
     * annotations in the model alone.
     */
    private final List<Annotation> annotations = new ArrayList<>();
    private HighlightableEditor editor;
    private int errorCount;

    public ErrorTracker(DebouncedQueryParser parser, Supplier<IRegion> region) {
        this.parser = parser;
        this.region = region;
        // Registers update so each new parse result re-annotates the attached editor.
        parser.addListener(this::update);
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void attach(HighlightableEditor editor) {
        // Detaching first removes the annotations from any previous editor before the new one is
        // stored.
        detach();
        this.editor = editor;
        // Annotates from the current parse result at once instead of waiting for the next parse.
        update();
    }

    public void detach() {
        IAnnotationModel model = getModel();
        if (model != null) {
            annotations.forEach(model::removeAnnotation);
        }
        annotations.clear();
        editor = null;
    }

    private IAnnotationModel getModel() {
        // Null when no editor is attached or it is disposed, which makes update and detach skip
        // all model calls.
        return editor == null || editor.isDisposed() ? null : editor.getSourceViewer().getAnnotationModel();
    }

    private void update() {
        IAnnotationModel model = getModel();
        IRegion current = region.get();
        ParsedQuery query = (ParsedQuery) parser.getParsedQuery();
        // Counted before the model check, so getErrorCount stays correct without an editor.
        errorCount = query == null ? 0 : query.getErrors().size();
        if (model == null) {
            return;
        }
        // Old marks go on every update, so a result with no errors, or no query, leaves the editor
        // unmarked.
        annotations.forEach(model::removeAnnotation);
        annotations.clear();
        if (current == null || query == null) {
            return;
        }
        for (ParsedQuery.Problem problem : query.getErrors()) {
            // Example: region offset 100 and a problem at offset 5 with length 0 give position
            // 105, length 1; a zero length is widened to one character so the mark stays visible.
            Position position = new Position(current.getOffset() + problem.offset(), Math.max(1, problem.length()));
            Annotation annotation = new ErrorAnnotation(problem.message(), position);
            annotations.add(annotation);
            model.addAnnotation(annotation, position);
        }
    }
}
