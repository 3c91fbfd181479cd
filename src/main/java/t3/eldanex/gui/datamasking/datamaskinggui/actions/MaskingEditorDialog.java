package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.util.Optional;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingEditor;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.editor.HighlightableEditor;

/**
 * Implements a dialog window designed to host a MaskingEditor, facilitating the
 * masking of data fields based on user input. This dialog provides a modal
 * interface for users to interact with and apply data masking definitions.
 *
 * @see MaskingEditor
 */
public class MaskingEditorDialog extends BaseDialog
{
  // The masking definition provided to the dialog
  // which will be edited in the MaskingEditor
  private final DataMaskingUnit maskingDefinition;

  // The masking editor for modifying
  // the masking definition within the dialog.
  private MaskingEditor maskingEditor;

  /**
   * Constructs a MaskingEditorDialog with a specified parent shell.
   *
   * @param shell
   *          the parent shell of the dialog.
   * @param dataMaskingUnit
   *          the field profile to be masked in the MaskingEditor.
   */
  public MaskingEditorDialog(
      Shell shell, DataMaskingUnit dataMaskingUnit )
  {
    super( shell );
    this.maskingDefinition = dataMaskingUnit;
  }

  /**
   * Creates the dialog area where the content of the dialog is defined. This
   * method sets the dialog's title and layout and instantiates the
   * MaskingEditor within the dialog area.
   *
   * @return the Control representing the dialog area.
   */
  @Override
  protected Control createDialogArea( Composite parent )
  {
    setDialogTitle( "Field Masking Editor" );

    Composite container = ( Composite ) super.createDialogArea( parent );
    // Grabs space both ways with a height hint of 400 pixels; -1 (SWT.DEFAULT) leaves the width to
    // the layout.
    container.setLayoutData(
        LayoutDataBuilder.create()
            .grab( true, true )
            .hint( -1, 400 )
            .build() );

    // Initialize MaskingEditor within the parent composite.
    this.maskingEditor = new MaskingEditor( container, maskingDefinition );

    // Runs after construction, once the editor's widgets exist.
    maskingEditor.initialize();

    return container;
  }

  /**
   * Creates the buttons in the button bar of the dialog. It defines "OK" and
   * "Cancel" buttons, which trigger their respective actions when pressed.
   *
   * @param parent
   *          the parent composite for the buttons.
   */
  @Override
  protected void createButtonsForButtonBar( final Composite parent )
  {
    // Create OK button
    createButton( parent, IDialogConstants.OK_ID,
        IDialogConstants.OK_LABEL, true );

    // Create Cancel button
    createButton( parent, IDialogConstants.CANCEL_ID,
        "Cancel", false );
  }

  /**
   * Retrieves the masking result from the MaskingEditor. If the result is
   * empty, it returns an empty Optional. Otherwise, it returns the masking
   * definition encapsulated in an Optional.
   *
   * @return Optional containing the masking definition or an empty Optional.
   */
  public Optional getMaskingResult()
  {
    // Valid only after createDialogArea has assigned maskingEditor; before that this call throws
    // NullPointerException.
    HighlightableEditor maskingDefinition = maskingEditor.getResult();

    // An empty result becomes Optional.empty(); any other result is wrapped as returned by the
    // editor.
    if ( WidgetUtils.isEmpty( maskingDefinition ) )
    {
      return Optional.empty();
    }

    return Optional.of( maskingDefinition );
  }

  /**
   * Handles the cancel action for the dialog. It notifies the MaskingEditor
   * before the dialog is closed.
   */
  @Override
  protected void cancelPressed()
  {
    // Notify the editor that the dialog was cancelled.
    maskingEditor.cancel();

    // The editor is told first, while the dialog and its widgets are still open;
    // super.cancelPressed then closes it.
    super.cancelPressed();
  }
}
