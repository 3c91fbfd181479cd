/*
 * A two-column form of label and control pairs: two JSON text boxes, a sampling-method combo and
 * two spinners. create reuses a form restored from the tab's saved state, looked up by its parent
 * container, or else builds a new one filled from the target. getState writes the five settings
 * into a State bag, and State.createComponent rebuilds the form from it. The rebuild runs the
 * normal constructor first and then overwrites each control. validate checks the texts before they
 * are used.
 */
package app.solrinia.analysis;

import java.util.Arrays;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.reschema.ScanMode;
import t3.solrinia.CollectionTarget;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The options page of an analysis tab: query and projection, which documents are sampled, and how
 * deep nested documents are analysed. Its settings are kept with the tab's state.
 */
final class AnalysisOptions extends Composite implements CopyOperation {
    private final Text queryText;
    private final Text projectionText;
    private final Combo methodCombo;
    private final Spinner sizeSpinner;
    private final Spinner depthSpinner;

    /** The options kept with the tab being restored, else new ones from the target. */
    static AnalysisOptions create(AnalysisTab tab, CollectionTarget target) {
        // The lookup key is the tab's results container, the same parent that the restoring
        // constructor reads back from params.
        AnalysisOptions restored = CopyOperation.find(AnalysisOptions.class, new ParamMap("parent", tab.resultsContainer));
        if (restored != null) {
            return restored;
        }
        AnalysisOptions options = new AnalysisOptions(tab.resultsContainer);
        // An absent query or projection leaves its box empty.
        options.queryText.setText(target.getQuery().orElse(""));
        options.projectionText.setText(target.getProjection().orElse(""));
        return options;
    }

    AnalysisOptions(Composite parent) {
        super(parent, SWT.NONE);
        // Two columns pair each label with its control; text and spinner add both in turn, so the
        // creation order sets the order of the rows.
        setLayout(LayoutBuilder.create().columns(2).equalWidth(false).margins(10, 10).build());
        queryText = text("Query:");
        projectionText = text("Projection:");
        new Label(this, SWT.NONE).setText("Sampling:");
        methodCombo = new Combo(this, SWT.READ_ONLY);
        Arrays.stream(ScanMode.values()).forEach(m -> methodCombo.add(m.toString()));
        // Items are added in ScanMode.values() order, so a mode's ordinal is also its item index;
        // getSamplingMethod and the restoring constructor rely on this.
        methodCombo.select(ScanMode.RANDOM.ordinal());
        sizeSpinner = spinner("Sample size:", 1000, 1, Integer.MAX_VALUE);
        depthSpinner = spinner("Nesting depth analysed:", 5, 1, 100);
        // Choosing ALL disables the sample size spinner, and any other mode enables it again.
        methodCombo.addListener(SWT.Selection, e -> sizeSpinner.setEnabled(getSamplingMethod() != ScanMode.ALL));
    }

    private AnalysisOptions(State state, ParamMap params) {
        // Builds every control with its defaults first, then replaces each with the saved value;
        // every key must be present, since a missing sampleSize or depth fails when unboxed.
        this((Composite) params.get("parent"));
        queryText.setText((String) state.get("query"));
        projectionText.setText((String) state.get("projection"));
        methodCombo.select(ScanMode.valueOf((String) state.get("samplingMethod")).ordinal());
        sizeSpinner.setSelection((Integer) state.get("sampleSize"));
        depthSpinner.setSelection((Integer) state.get("depth"));
    }

    private Text text(String label) {
        new Label(this, SWT.NONE).setText(label);
        Text text = new Text(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(-1, 60).build());
        text.setMessage("{}");
        return text;
    }

    private Spinner spinner(String label, int value, int min, int max) {
        new Label(this, SWT.NONE).setText(label);
        Spinner spinner = new Spinner(this, SWT.BORDER);
        // The arguments are selection, minimum, maximum, digits, increment and page increment: no
        // decimals, steps of 1 and pages of 100.
        spinner.setValues(value, min, max, 0, 1, 100);
        return spinner;
    }

    /** Query and projection must be JSON documents when given. */
    boolean validate() {
        try {
            // Document.parse throws on text that is not a JSON document, and blank fields are
            // skipped, so an empty query passes. Example: '{"a": 1}' parses, while '{"a": 1' fails
            // and shows the error.
            Arrays.asList(getQuery(), getProjection()).stream().filter(t -> !t.isBlank()).forEach(Document::parse);
            return true;
        } catch (RuntimeException e) {
            MessageDialogs.showError(getShell(), "Invalid Options", "Query and projection must be JSON documents: " + e.getMessage());
            return false;
        }
    }

    String getQuery() {
        return queryText.getText().trim();
    }

    String getProjection() {
        return projectionText.getText().trim();
    }

    ScanMode getSamplingMethod() {
        return ScanMode.values()[methodCombo.getSelectionIndex()];
    }

    int getSampleSize() {
        return sizeSpinner.getSelection();
    }

    /** How many levels of nested documents are analysed. */
    int getScanOptions() {
        return depthSpinner.getSelection();
    }

    @Override
    public PropertyBag getState() {
        // These keys must match the ones the private constructor reads. The method is stored by
        // its enum name, so restoring needs the same ScanMode constant names.
        State state = new State();
        state.put("query", getQuery());
        state.put("projection", getProjection());
        state.put("samplingMethod", getSamplingMethod().name());
        state.put("sampleSize", getSampleSize());
        state.put("depth", getScanOptions());
        return state;
    }

    /** Saved form of the options. */
    static final class State extends PropertyBag {
        State() {
        }

        State(Map map) {
            super(map);
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getType() {
            return "AnalysisOptions";
        }

        @Override
        public CopyOperation createComponent(ParamMap params) {
            // The params must hold the parent Composite under "parent", which the private
            // constructor casts.
            return new AnalysisOptions(this, params);
        }
    }
}
