package t3.utils.export.dialog;

import java.util.function.Supplier;

import t3.utils.export.config.DestinationSpec;
import t3.utils.export.config.ExportQueryTarget;
import t3.utils.export.config.FormatSpec;
import t3.utils.export.config.OutputSpec;

public class ExportOptions {

    public ExportQueryTarget exportSpec;
    public FormatSpec formatSpec;
    public OutputSpec outputSpec;
    public DestinationSpec destinationSpec;

    /**
     * Every scope stays disabled until a preset replaces its supplier. Each supplier yields a
     * Boolean.
     */
    public Supplier enabledEntireCollection = () -> false;
    public Supplier enabledQuery = () -> false;
    public Supplier enabledCurrentCursor = () -> false;
    public Supplier enabledSelectedDocs = () -> false;

}
