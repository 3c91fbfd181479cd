/*
 * Shows a masking mapping as a JFace tree with three text columns per field: its name, its paths,
 * and the masking of each of its rules. The input is an array of SourceCollectionRef; the content
 * provider turns each one into its root MaskingField and then follows the fields' own child and
 * parent links, so the tree shows the live field objects and must be refreshed after they change.
 * Fields of a mapping that reports itself invalid are drawn in gray. The selection helpers read
 * the viewer's selection back as fields.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import t3.utils.sqlexport.model.MongoTypes;

/**
 * The field tree of a masking mapping with the masking of each field; the input is an array of
 * mappings, each shown as its root field.
 */
public class MaskingTreePanel extends Composite {
    private final TreeViewer viewer;

    public MaskingTreePanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        // SWT.MULTI lets several rows be selected at once, which getSelectedFields returns as a
        // list.
        viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        viewer.getTree().setHeaderVisible(true);
        column("Field", 220, MaskingField::getName);
        column("Paths", 220, f -> String.join(", ", f.getPaths()));
        // The root shows no masking text, and an unmasked field shows "(not masked)" whatever its
        // rules are; otherwise each rule becomes its value type's description, a colon and its
        // method's description, joined by commas in the rules' set order.
        column("Masking", 360, f -> f.isRoot() ? "" : !f.isMasked() ? "(not masked)" : f.getRules().stream()
                .map(r -> MongoTypes.toFieldType(r.getMongoType()).getDescription() + ": " + r.getMaskingType().getDescription())
                .collect(Collectors.joining(", ")));
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input must be an Object array of SourceCollectionRef, as setSourceCollection
                // sets it; any other input fails this cast.
                Object[] refs = (Object[]) input;
                Object[] roots = new Object[refs.length];
                for (int i = 0; i < refs.length; i++) {
                    roots[i] = ((SourceCollectionRef) refs[i]).getRoot();
                }
                return roots;
            }

            @Override
            public Object[] getChildren(Object element) {
                return ((MaskingField) element).getChildren().toArray();
            }

            @Override
            public Object getParent(Object element) {
                // The root's parent is null, which marks it as top-level; the viewer follows these
                // links to expand the path when revealing a field.
                return ((MaskingField) element).getParent();
            }

            @Override
            public boolean hasChildren(Object element) {
                return !((MaskingField) element).getChildren().isEmpty();
            }
        });
    }

    private void column(String title, int width, Function<MaskingField, String> text) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((MaskingField) element);
            }

            @Override
            public Color getForeground(Object element) {
                // getMap climbs to the root's mapping; the row is gray only when a mapping exists
                // and is not valid, and null keeps the default color.
                SourceCollectionRef map = ((MaskingField) element).getMap();
                return map != null && !map.isValid() ? getDisplay().getSystemColor(SWT.COLOR_GRAY) : null;
            }
        });
    }

    public TreeViewer getTreeViewer() {
        return viewer;
    }

    /** Shows the mapping (none for null), expanded. */
    public void setSourceCollection(SourceCollectionRef mapping) {
        // An empty array rather than null keeps getElements and getRootField working, since both
        // treat the input as an array.
        viewer.setInput(mapping == null ? new SourceCollectionRef[0] : new SourceCollectionRef[] {mapping});
        viewer.expandAll();
    }

    public MaskingField getSelectedField() {
        // Null when nothing is selected; with several rows selected only the first is returned.
        return (MaskingField) viewer.getStructuredSelection().getFirstElement();
    }

    /** The selected fields other than the root. */
    public List<MaskingField> getSelectedFields() {
        // The root is dropped so callers acting on selected fields never get the node of the
        // collection itself.
        return ((List<MaskingField>) viewer.getStructuredSelection().toList()).stream().filter(f -> !f.isRoot())
                .collect(Collectors.toList());
    }

    public MaskingField getRootField() {
        Object[] input = (Object[]) viewer.getInput();
        // Null before any input is set or when the input is empty.
        return input == null || input.length == 0 ? null : ((SourceCollectionRef) input[0]).getRoot();
    }

    public void revealField(MaskingField field) {
        // Refreshing first makes a field added since the last refresh known to the viewer, so
        // reveal and setSelection can find it.
        viewer.refresh();
        viewer.reveal(field);
        viewer.setSelection(new StructuredSelection(field));
    }
}
