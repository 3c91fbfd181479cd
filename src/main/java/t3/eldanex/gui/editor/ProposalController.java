/*
 * Marks each statement of the parser's latest result that the elevatable function accepts with a
 * QueryAssistAnnotation in the attached editor's annotation model. Every pass first removes the
 * marks of the previous pass. The annotations list records exactly what was added, so clear
 * removes only those marks. Marks appear only once an editor is attached; while none is attached
 * or it is disposed, a pass adds nothing and only forgets the list.
 */
package t3.eldanex.gui.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;

import t3.utils.editor.DebouncedQueryParser;
import t3.utils.editor.HighlightableEditor;
import t3.utils.editor.QueryAssistAnnotation;
import t3.utils.shell.parser.model.ParsedQuery;
import t3.utils.shell.parser.model.QueryStatement;

/**
 * Marks the statements that Query Assist would run as app queries, after each parse.
 */
class ProposalController {

    private final DebouncedQueryParser parser;
    private final Supplier<IRegion> region;
    private final Function<QueryStatement, Boolean> elevatable;
    private final List<Annotation> annotations = new ArrayList<>();
    private HighlightableEditor editor;

    ProposalController(DebouncedQueryParser parser, Supplier<IRegion> region, Function<QueryStatement, Boolean> elevatable) {
        this.parser = parser;
        this.region = region;
        this.elevatable = elevatable;
    }

    void attach(HighlightableEditor editor) {
        // Detaching first removes the marks from the previous editor's model, because clear finds
        // the model through the current editor reference.
        detach();
        this.editor = editor;
    }

    void detach() {
        clear();
        editor = null;
    }

    /** Removes the marks until the next parse. */
    void hideProposals() {
        clear();
    }

    void showProposals() {
        onQueryParsed();
    }

    void onQueryParsed() {
        clear();
        IAnnotationModel model = getModel();
        IRegion current = region.get();
        if (model == null || current == null) {
            return;
        }
        // Statement offsets are relative to the parsed text, so the region's offset shifts them
        // into document offsets; e.g. a region at 40 and a statement spanning 5 to 12 give a mark
        // at 45 of length 7.
        for (QueryStatement statement : ((ParsedQuery) parser.getParsedQuery()).getStatements()) {
            // Boolean.TRUE.equals treats a null answer like false.
            if (Boolean.TRUE.equals(elevatable.apply(statement))) {
                Position position = new Position(current.getOffset() + statement.getStartOffset(),
                        statement.getEndOffset() - statement.getStartOffset());
                Annotation annotation = new QueryAssistAnnotation("Runs as a query with full access to the results", position);
                annotations.add(annotation);
                model.addAnnotation(annotation, position);
            }
        }
    }

    private IAnnotationModel getModel() {
        return editor == null || editor.isDisposed() ? null : editor.getSourceViewer().getAnnotationModel();
    }

    private void clear() {
        IAnnotationModel model = getModel();
        if (model != null) {
            annotations.forEach(model::removeAnnotation);
        }
        annotations.clear();
    }
}
