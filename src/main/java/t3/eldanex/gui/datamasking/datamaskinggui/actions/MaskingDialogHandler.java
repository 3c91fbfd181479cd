package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.util.Objects;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SqlSelectionListener;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import t3.schedule.ExampleGenerator;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingField;

/**
 * The MaskingDialogHandler class provides an implementation of the
 * MaskingEvents interface to handle various masking dialog events. It keeps
 * references to the masking dialog and the example runner, and refreshes the
 * example shown by the runner based on the event type.
 */
public class MaskingDialogHandler implements MaskingEvents<UpdateEventType>
{
  final FieldEditDialog dialog;
  private SqlSelectionListener exampleRunner;

  /**
   * Constructs a MaskingDialogHandler with a specified dialog.
   *
   * @param dialog the dialog to be associated with this handler.
   */
  public MaskingDialogHandler( FieldEditDialog dialog )
  {
    this.dialog = dialog;
  }

  /**
   * Handles specific masking dialog events based on the event's type. It
   * validates that an example runner has been set before processing events.
   *
   * @param event the masking update event to be handled.
   * @param arg   the argument associated with the event.
   */
  @Override
  public void handleEvent( UpdateEventType event, Object arg )
  {
    // setExampleRunner must be called before the first event; a null event or runner fails here
    // instead of inside a refresh.
    Objects.requireNonNull( event, "event argument cannot be null" );
    Objects.requireNonNull(
        this.exampleRunner,
        "exampleRunner must be set before notifying the DMDialogHandler"
    );

    // Event types without a case are ignored.
    switch ( event )
    {
      case TYPE_CHANGE -> refreshExample();
      // Both rerun the current rule; only TYPE_CHANGE replaces the sample value.
      case METHOD_UPDATE, EXAMPLE_UPDATE -> refreshFieldValue();
    }
  }

  /**
   * Sets the example runner to be used for handling example related events.
   *
   * @param exampleRunner the example runner to be associated with this
   *                      handler.
   */
  public void setExampleRunner( SqlSelectionListener exampleRunner )
  {
    this.exampleRunner = exampleRunner;
  }

  /**
   * Refreshes masking example, updating the example
   * display with a new example based on the current field.
   */
  private void refreshExample()
  {
    MaskingField eldaNexField = this.dialog.getField();
    // With no field there is nothing to sample, so the refresh is skipped silently.
    if ( eldaNexField == null )
    {
      return;
    }

    String example = ExampleGenerator.getExample( eldaNexField );
    this.exampleRunner.showExample( example );
  }

  /**
   * Refreshes masking dialog field value based on the current masking rule by
   * running the example runner with it.
   */
  private void refreshFieldValue()
  {
    // Update the masking rule based on the dialog's current state.
    this.dialog.updateMaskingRule();

    // Read after updateMaskingRule so the example runs on the edited values; a null rule skips the
    // run.
    MaskingRule maskingRule = this.dialog.getMaskingRule();
    if ( maskingRule == null )
    {
      return;
    }

    this.exampleRunner.runExample( maskingRule );
  }
}
