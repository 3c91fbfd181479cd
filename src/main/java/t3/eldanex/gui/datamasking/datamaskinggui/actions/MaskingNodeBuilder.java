/*
 * Collects the nodes and edit mode for a FieldEditDialog and creates the dialog in build; the mode
 * defaults to EditMode.EDIT.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingField;

public class MaskingNodeBuilder {
  private final List  nodes;
  private final Shell shell;
  private EditMode    mode = EditMode.EDIT;

  public MaskingNodeBuilder(Shell shell,
                            List nodes) {
    this.nodes = nodes;
    this.shell = shell;
  }

  public MaskingNodeBuilder(Shell shell,
                            MaskingField field) {
    this(shell,
         List.of(field));
  }

  public MaskingNodeBuilder withMode(EditMode mode) {

    this.mode = mode;

    return this;
  }

  public FieldEditDialog build() {

    // Only EDIT accepts several nodes; every other mode needs exactly one. So two nodes with
    // another mode throw, and so does an empty list.
    if (nodes.size() != 1 && mode != EditMode.EDIT)
      throw new IllegalArgumentException("Child or sibling nodes cannot be added in bulk");

    return new FieldEditDialog(shell,
                               nodes,
                               mode);
  }
}
