/*
 * Relays the outcome of a preview fetch task to an ExportFormatPanel's status label and progress
 * indicator. Each callback posts its work through WidgetUtils.asyncExec. It does nothing once the
 * label is disposed; otherwise it sets the label text and hides and stops the indicator.
 */
package t3.utils.export.formatui;

import t3.utils.data.fetch.callback.FetchTask;
import t3.utils.data.fetch.callback.ResultCallback;
import t3.utils.data.fetch.result.ResultContent;
import t3.utils.docking.WidgetUtils;

/**
 * Export preview update listener
 */
class PreviewUpdateListener implements ResultCallback {
	private final ExportFormatPanel panel;
	private final ResultContent content;

	PreviewUpdateListener(final ExportFormatPanel panel, final ResultContent content) {
		this.panel = panel;
		this.content = content;
	}

	@Override
	public void onResult(final FetchTask task) {
		WidgetUtils.asyncExec(() -> {
			if (WidgetUtils.isDisposed(panel.statusLabel)) {
				return;
			}

			// The label shows the panel's formatting of the fetched content's text.
			panel.statusLabel.setText(panel.formatDocuments(content.getText()));
			panel.progressIndicator.setVisible(false);
			panel.progressIndicator.stop();
		});
	}

	@Override
	public void onCleared(final FetchTask task) {
		WidgetUtils.asyncExec(() -> {
			if (WidgetUtils.isDisposed(panel.statusLabel)) {
				return;
			}

			panel.statusLabel.setText(""); //$NON-NLS-1$
			panel.progressIndicator.setVisible(false);
			panel.progressIndicator.stop();
		});
	}

	@Override
	public void onFailure(final FetchTask task, final Throwable error) {
		WidgetUtils.asyncExec(() -> {
			if (WidgetUtils.isDisposed(panel.statusLabel)) {
				return;
			}

			// Falls back to toString when the error has no message, so the label is never given
			// null.
			panel.statusLabel.setText(error.getMessage() != null ? error.getMessage() : error.toString());
			panel.progressIndicator.setVisible(false);
			panel.progressIndicator.stop();
		});
	}
}
