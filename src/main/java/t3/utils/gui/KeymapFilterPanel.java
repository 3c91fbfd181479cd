package t3.utils.gui;

import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A search field that filters a FilterableView, as the user types or on Enter, and shows the
 * number of matches. Escape clears it.
 */
public class KeymapFilterPanel extends Composite {

    private static final int TYPING_DELAY = 300;

    private final FilterableView view;
    private final Text text;
    private final Label count;
    private final Runnable delayedApply = () -> apply(currentText());
    private boolean caseSensitive;
    private boolean regex;
    private String applied = "";

    /**
     * @param caseOption  shows a toggle for case-sensitive matching
     * @param regexOption shows a toggle for regular expressions
     * @param closeButton shows a button that clears the filter
     * @param live        filters while the user types, not only on Enter
     */
    public KeymapFilterPanel(Composite parent, int style, FilterableView view, boolean caseOption, boolean regexOption,
            boolean closeButton, boolean live) {
        super(parent, style);
        this.view = view;
        GridLayout layout = new GridLayout(2 + (caseOption ? 1 : 0) + (regexOption ? 1 : 0) + (closeButton ? 1 : 0), false);
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        text = new Text(this, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        text.setMessage("Filter");
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (live) {
            text.addModifyListener(e -> getDisplay().timerExec(TYPING_DELAY, delayedApply));
        }
        text.addListener(SWT.DefaultSelection, e -> apply(currentText()));
        text.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE) {
                reset();
                e.doit = false;
            }
        });
        count = new Label(this, SWT.NONE);
        count.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        if (caseOption) {
            toggle("Aa", "Match case", () -> caseSensitive = !caseSensitive);
        }
        if (regexOption) {
            toggle(".*", "Regular expression", () -> regex = !regex);
        }
        if (closeButton) {
            Button close = new Button(this, SWT.PUSH | SWT.FLAT);
            close.setText("\u2715");
            close.setToolTipText("Clear the filter");
            close.addListener(SWT.Selection, e -> reset());
        }
        addDisposeListener(e -> getDisplay().timerExec(-1, delayedApply));
    }

    private void toggle(String label, String tooltip, Runnable flip) {
        Button button = new Button(this, SWT.TOGGLE);
        button.setText(label);
        button.setToolTipText(tooltip);
        button.addListener(SWT.Selection, e -> {
            flip.run();
            refresh();
        });
    }

    private String currentText() {
        return text.isDisposed() ? applied : text.getText();
    }

    /** The left, top, right and bottom margins around the field. */
    public void setMargins(int left, int top, int right, int bottom) {
        GridLayout layout = (GridLayout) getLayout();
        layout.marginLeft = left;
        layout.marginTop = top;
        layout.marginRight = right;
        layout.marginBottom = bottom;
        layout(true);
    }

    public void setOptions(boolean caseSensitive, boolean regex) {
        this.caseSensitive = caseSensitive;
        this.regex = regex;
    }

    /** Focuses the field and applies its text at once. */
    public void openFind() {
        text.setFocus();
        text.selectAll();
        apply(currentText());
    }

    /** True while a filter text applies. */
    public boolean isOpen() {
        return !applied.isEmpty();
    }

    /** True when the field holds text, applied or not yet. */
    public boolean hasText() {
        return !text.isDisposed() && !text.getText().isEmpty();
    }

    /** Clears the field and removes the filter. */
    public void reset() {
        if (!text.isDisposed()) {
            text.setText("");
        }
        apply("");
    }

    /** Applies the current filter again, e.g. after the view's content changed. */
    public void refresh() {
        apply(applied);
    }

    public String getFilterText() {
        return applied;
    }

    /** Matches a text against the applied filter with the current options. */
    public Predicate<String> getActiveFilter() {
        if (regex) {
            try {
                Pattern pattern = Pattern.compile(applied, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
                return s -> s != null && pattern.matcher(s).find();
            } catch (PatternSyntaxException e) {
                return s -> false;
            }
        }
        String filter = caseSensitive ? applied : applied.toLowerCase();
        return s -> s != null && (caseSensitive ? s : s.toLowerCase()).contains(filter);
    }

    private void apply(String filter) {
        if (isDisposed() || view.isDisposed()) {
            return;
        }
        getDisplay().timerExec(-1, delayedApply);
        boolean wasOpen = isOpen();
        applied = filter;
        if (isOpen() && !wasOpen) {
            view.onFilterShown();
        }
        int matches = view.applyFilter(filter, caseSensitive, regex);
        view.refreshAfterFilter(isOpen());
        if (wasOpen && !isOpen()) {
            view.onFilterHidden();
        }
        count.setText(isOpen() ? matches + (matches == 1 ? " match" : " matches") : "");
        layout(true);
    }
}
