/*
 * Builds an SWT side panel that turns a natural-language question into a MongoDB query through an
 * OpenAI-style completion endpoint. The user picks one or more collections of a single connection,
 * by dialog or drag-and-drop, and loadSourceFields samples their documents to map field paths to
 * types. askOpenAI folds the question and those field lists into a prompt and sends it on a
 * background thread. The returned text is reshaped by formatQuery and handed to the consumer on
 * the UI thread. A stack layout shows a tutorial until an encrypted API key is stored in the
 * aiHelper settings node, and updateGenerateEnabled gates the button on question, key, connection
 * and sources.
 */
package t3.eldanex.gui.aihelper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.theokanning.openai.OpenAiApi;
import com.theokanning.openai.completion.CompletionChoice;
import com.theokanning.openai.completion.CompletionRequest;
import com.theokanning.openai.completion.CompletionResult;
import com.theokanning.openai.service.OpenAiService;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import retrofit2.HttpException;
import retrofit2.Retrofit;

import t3.common.net.proxy.ProxySettings;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ComponentOperation;
import app.eldanex.gui.SourcePicker;
import t3.eldanex.gui.reschema.ScanMode;
import t3.eldanex.gui.reschema.ScanOptions;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.NamedThread;
import t3.utils.Platform;
import app.utils.connman.Connection3;
import t3.utils.document.Field2;
import t3.utils.document.FieldType;
import t3.utils.export.ExportDescribable;
import t3.utils.export.SqlColumnMapping;
import t3.utils.export.query.DocumentScanner;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.query.QueryTargets;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.TutorialPanel;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.preferences.PreferenceTab;
import t3.utils.gui.preferences.PreferencesDialog;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.crypto.EncryptionKey;
import t3.utils.security.credentials.CredentialsReencryptor;
import t3.utils.security.credentials.EncryptedCredentials;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsKey;
import t3.utils.settings.SettingsRegistry;
import t3.utils.ssl.SslProvider;
import t3.utils.analytics.ActivityLogger;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;

public class AiHelperPanel extends Composite {

	/**
	 * Worker thread of the latest request; it is reassigned on each ask.
	 */
	private NamedThread askThread;
	/**
	 * Receives the formatted query text, always on the UI thread.
	 */
	Consumer consumer;
	/**
	 * Connection of the loaded sources, set by setSourceCollection and loadSourceFields; the
	 * generate button stays disabled while it is null.
	 */
	Connection3 database = null;
	Runnable closeRunnable;
	private final SourcePicker sourceSelector;
	private Button generateButton = null;
	/**
	 * Collections the prompt is built from, in prompt order.
	 */
	List<ExportQueryTarget> sources = new ArrayList<>();
	private final StyledText questionText;
	protected Color borderColor = Theme2.INSTANCE.isDark() ? ColorUtils.rgb(73, 75, 78) : ColorUtils.rgb(188, 188, 188);
	protected final Cursor handCursor;
	private final StackLayout stack;
	private final TutorialPanel tutorialPanel;
	private final Composite mainPanel;
	/**
	 * Settings node holding the Base64 "iv" and "encryptedPassword" entries read by
	 * loadCredentials and reencryptCredentials.
	 */
	private SettingsKey settings = SettingsRegistry.getInstance().node("aiHelper");
	/**
	 * Never null once the constructor has run, because loadCredentials installs an empty
	 * placeholder when nothing is stored.
	 */
	private EncryptedCredentials credentials;
	/**
	 * Connection id the picker is locked to; the dialog and drop handlers do nothing while it is
	 * null.
	 */
	UUID databaseId = null;
	/**
	 * Maps a collection name to a map of field path to FieldType; loadSourceFields fills it and
	 * askOpenAI reads it when building the prompt.
	 */
	Map fieldTypesByCollection = new HashMap();
	/**
	 * Written on the worker thread, then read by the UI-thread task that the worker schedules
	 * afterwards.
	 */
	String generatedQuery;

	/**
	 * Builds a header (title, settings, close), a body (source picker, question box, generate
	 * button) and a tutorial panel, stacked in contentBox; the loadCredentials call at the end
	 * chooses which of the two is shown.
	 */
	public AiHelperPanel(Composite parent, int style, Consumer consumer, Runnable closeAction) {
		super(parent, SWT.NONE);
		handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);

		addPaintListener(e -> WidgetUtils.drawBorder(e.gc, this, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY))));

		this.consumer = consumer;
		this.closeRunnable = closeAction;

		setLayout(LayoutBuilder.fillDefaults().columns(1).margins(1, 1).spacing(0, 0).build());
		setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

		Composite contentBox = new Composite(this, SWT.NONE);
		contentBox.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		// The stack shows either mainPanel or tutorialPanel; updateLayout sets topControl.
		stack = new StackLayout();
		contentBox.setLayout(stack);

		mainPanel = new Composite(contentBox, SWT.NONE);
		mainPanel.setLayout(LayoutBuilder.fillDefaults().columns(1).spacing(0, 0).build());
		mainPanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

		final Composite header = new Composite(mainPanel, SWT.NONE);
		header.setBackground(getPanelBackground());
		header.setLayout(LayoutBuilder.create().columns(2).margins(6, 6).build());
		header.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		header.addPaintListener(_e -> WidgetUtils.drawBorder(_e.gc, header, borderColor, false, true, false, false));

		Label headerLabel = new Label(header, SWT.BEGINNING);
		headerLabel.setText("AI Helper");
		headerLabel.setLayoutData(LayoutDataBuilder.swtDefaults().grab(true, false).build());
		headerLabel.setBackground(getPanelBackground());
		WidgetUtils.markAsHeading(headerLabel);
		ToolBar tools = (ToolBar) WidgetFactory.TOOLBAR.create(header);
		tools.setBackground(getPanelBackground());
		tools.setLayoutData(LayoutDataBuilder.swtDefaults().build());

		final ToolItem gear = new ToolItem(tools, SWT.PUSH);
		gear.setImage(IconLoader.load(IconName.CogWheel));
		gear.setToolTipText("Configure");
		gear.addSelectionListener(new SettingsListener(this));

		final ToolItem close = new ToolItem(tools, SWT.PUSH);
		close.setImage(IconLoader.loadImage(Theme2.INSTANCE.getIconFolder() + "Close.png"));
		close.addListener(SWT.Selection, e -> closeAction.run());

		tools.addListener(SWT.MouseEnter, e -> tools.setCursor(handCursor));

		final Composite body = new Composite(mainPanel, SWT.NONE);
		body.setLayout(LayoutBuilder.create().columns(2).build());
		body.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).build());
		final Label collectionLabel = new Label(body, SWT.NONE);
		collectionLabel.setText("Data sources for query generation");

		final ToolBar sourceSelectorTools = (ToolBar) WidgetFactory.TOOLBAR.create(body);
		sourceSelectorTools.setLayoutData(LayoutDataBuilder.create().align(SWT.LEFT, SWT.CENTER).grab(false, false).build());
		WidgetUtils.addHelpTooltip(sourceSelectorTools, "Select one or more collections that the AI Tool will use as data sources to generate the query. Selected collections must belong to the same server and database.", 200);
		
		sourceSelector = new SourcePicker(body, 
				ComponentOperation.SELECT_SOURCE, 
				StyledString::new,
				() -> {
					// Dialog path: nothing happens until a connection id is known.
					if (databaseId == null)
						return;
					SourceSelectionDialog dialog = new SourceSelectionDialog(getShell(), databaseId, sources);
					int rc = dialog.open();
					// The chosen sources replace the list only when open() returns 16, but the
					// picker is refreshed either way.
					if (rc == 16) {
						sources = dialog.getSelectedSources();
						updateGenerateEnabled();
						loadSourceFields();
					}
					refreshSourcePicker();
		 },
		 (Consumer<List>) components -> {
				{
					if (databaseId == null)
						return;
					// Non-collection nodes in the drop are ignored, and a drop with no collections
					// is ignored entirely.
					final List<CollectionNode> cols = (List<CollectionNode>) components.stream().filter(e -> (e instanceof CollectionNode)).map(e -> (CollectionNode) e).collect(Collectors.toList());
					if (cols.isEmpty())
						return;
					
					// All dropped collections must come from the same connection and database
					ConnectionNode con = null;
					DatabaseNode db = null;
					// Nodes are compared by reference, and a drop mixing connections or databases
					// is rejected as a whole rather than partly applied.
					for (CollectionNode col: cols) {
						if (con == null && db == null) {
							con = col.getConnectionNode();
							db = col.getDatabase();
						} else if (con != col.getConnectionNode() || db != col.getDatabase()) {
							return;
						}
					}
					
					// Collections from a connection other than the locked one are refused.
					if (databaseId != null && !con.getConnection().getId().equals(databaseId))
						return;
					// The drop replaces the current selection rather than adding to it.
					sources = cols.stream().map(e -> QueryTargets.fromCollection(e)).collect(Collectors.toList());
					loadSourceFields();
					updateGenerateEnabled();
					refreshSourcePicker();
				}
		});
		sourceSelector.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, false).build());
		
		Label questionLabel = new Label(body, SWT.NONE);
		questionLabel.setLayoutData(LayoutDataBuilder.swtDefaults().span(2, 1).build());
		questionLabel.setText("Describe below your query using natural language");
		questionText = (StyledText) WidgetFactory.MULTILINE_TEXT.create(body);
		questionText.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, true).build());

		questionText.addModifyListener(_e -> updateGenerateEnabled());

		generateButton = new Button(body, SWT.PUSH);
		generateButton.addSelectionListener(new AskListener(this));
		// Starts disabled; updateGenerateEnabled turns it on once every condition holds.
		generateButton.setEnabled(false);
		generateButton.setText("Generate query");

		tutorialPanel = new TutorialPanel(contentBox, IconLoader.load(IconName.AiHelperTutorial), 
				"AI Helper", false,
				(Consumer<Composite>) tutorialContent -> {
					Label gbIntro = new Label(tutorialContent, SWT.WRAP);
					gbIntro.setLayoutData(LayoutDataBuilder.swtDefaults().grab(true, true).build());
					gbIntro.setText("AI Helper leverages OpenAI's capabilities to create queries using natural language. To get started, you need to provide your Open AI Api Key. Go to Preferences / IntelliShell, or configure the tool using the button below.");
					gbIntro.setForeground(Theme2.INSTANCE.isCustom() ? Theme.getColor("text-alternate") : ColorUtils.rgb(0x42, 0x42, 0x42));

					final Button configureButton = new Button(tutorialContent, SWT.PUSH);
					configureButton.setText("Configure");
					configureButton.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).indent(getButtonIndent(), 0).build());
					configureButton.addSelectionListener(new ConfigureListener(this));
				});

		// Must run after questionText and generateButton exist, since it calls
		// updateGenerateEnabled and updateLayout.
		loadCredentials();
		refreshSourcePicker();
	}

	/**
	 * Horizontal indent for the tutorial's Configure button: -2 on Windows, 0 on Linux, -5
	 * elsewhere.
	 */
	private int getButtonIndent() {
		if (Platform.isWindows())
			return -2;
		else if (Platform.isLinux())
			return 0;
		else
			return -5;
	}

	/**
	 * Re-encrypts the stored API key from oldKey to newKey in place. The global current key is
	 * switched to oldKey while the stored values are decoded and rewritten, then set back to the
	 * previous key at the end. Nothing is written unless both settings entries are non-empty and
	 * the decoded credentials report isSet.
	 */
	public static void reencryptCredentials(EncryptionKey oldKey, EncryptionKey newKey) {
		
		EncryptionKey current = EncryptionKey.current();
		EncryptionKey.setCurrent(oldKey);
		
		SettingsKey setting = SettingsRegistry.getInstance().node("aiHelper");
		String encodedIv = setting.get("iv");
		String encodedEncryptedPassword = setting.get("encryptedPassword");
		
		if(!Strings.isNullOrEmpty(encodedIv) && !Strings.isNullOrEmpty(encodedEncryptedPassword)) {
			byte[] iv = Base64.getDecoder().decode(encodedIv);
			byte[] encryptedPassword = Base64.getDecoder().decode(encodedEncryptedPassword);
			EncryptedCredentials existingCredentials = new EncryptedCredentials(encryptedPassword, iv);	
			if(existingCredentials.isSet()) {
				EncryptedCredentials newCredentials = CredentialsReencryptor.reencrypt(existingCredentials, oldKey, newKey);
				setting.put("encryptedPassword", Base64.getEncoder().encodeToString(newCredentials.getEncryptedPassword()));
				setting.put("iv", Base64.getEncoder().encodeToString(newCredentials.getIv()));
			}
		}
		
		EncryptionKey.setCurrent(current);
	}

	private Color getPanelBackground() {
		final Color white = Theme.getColor("primary-background", ColorUtils.rgb(0xE3, 0xE3, 0xE3));
		// Dark themes lift each channel by 6 over the theme background; for example the fallback
		// 0xE3 (227) becomes 233.
		final int stripe = Theme2.INSTANCE.isDark() ? 6 : 0;
		return ColorUtils.rgbClamped(white.getRed() + stripe, white.getGreen() + stripe, white.getBlue() + stripe);
	}

	/**
	 * Enabled only with non-empty question text, a set key, a loaded connection and at least one
	 * source; this relies on credentials already being non-null.
	 */
	public void updateGenerateEnabled() {
		generateButton.setEnabled(!questionText.getText().isEmpty() && credentials.isSet() && database != null && !sources.isEmpty());
	}

	/**
	 * Reloads credentials after the preferences dialog returns, so a key entered there switches
	 * the panel from the tutorial to the main view.
	 */
	final void openSettings() {
		ActivityLogger.INSTANCE.logAiHelperSettingsOpened();
		PreferencesDialog.showPreferences(this.getShell(), PreferenceTab.INTELLISHELL);
		loadCredentials();
	}

	private ExportDescribable getSourceOptions() {
		return new AiHelperSourceOptions(this);
	}

	/**
	 * Rebuilds the picker's description from the current state and lays out its parent again;
	 * skipped once the picker is disposed.
	 */
	public void refreshSourcePicker() {
		if (!sourceSelector.isDisposed()) {
			sourceSelector.setDescribable(getSourceOptions());
			sourceSelector.getParent().layout(true, true);
		}
	}

	/**
	 * databaseId is set even when db or col is missing, which unlocks the picker without choosing
	 * a source; otherwise the single collection replaces any previous sources and its fields are
	 * scanned.
	 */
	public void setSourceCollection(Connection3 con, String db, String col) {
		this.databaseId = con.getId();
		if (db == null || col == null || col.isEmpty())
			return;
		database = con;
		final ExportQueryTarget target = new ExportQueryTarget(con.getId(), db, col);
		sources.clear();
		sources.add(target);
		sourceSelector.setDescribable(getSourceOptions());
		loadSourceFields();
		updateGenerateEnabled();
	}

	/**
	 * Starts from a placeholder with an empty password and a fresh random 16-byte IV, so
	 * credentials is never null; stored values replace it only when both entries are present and
	 * decode to credentials that report isSet.
	 */
	private void loadCredentials() {
		String encodedIv = settings.get("iv");
		String encodedEncryptedPassword = settings.get("encryptedPassword");
		SecureRandom random = new SecureRandom();
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		credentials = new EncryptedCredentials(new byte[0], iv);
		if (!Strings.isNullOrEmpty(encodedIv) && !Strings.isNullOrEmpty(encodedEncryptedPassword)) {
			byte[] decodedIv = Base64.getDecoder().decode(encodedIv);
			byte[] decodedEncryptedPassword = Base64.getDecoder().decode(encodedEncryptedPassword);
			EncryptedCredentials existingCredentials = new EncryptedCredentials(decodedEncryptedPassword, decodedIv);
			if (existingCredentials.isSet())
				credentials = existingCredentials;
		}
		updateGenerateEnabled();
		// Switches the stack to the tutorial or the main panel, depending on whether a key is set.
		updateLayout();
	}

	/**
	 * Runs on the calling thread, opening a stream per source and sampling its documents. database
	 * ends as the last source's connection, and databaseId is taken from the first source when it
	 * is still unset.
	 */
	private void loadSourceFields() {
		for (ExportQueryTarget source: sources) {
			Connection3 con = AppWindow.getInstance().getController().getConnection(source.getConnectionId(), false);
			database = con;
			if (databaseId == null) {
				databaseId = con.getId();
			}
			ScanOptions filterManager = new ScanOptions();
			// FIRST mode with a limit of 50 samples the start of each collection instead of
			// reading all of it.
			filterManager.setMode(ScanMode.FIRST);
			filterManager.setLimit(50);
			t3.utils.db.reader.stream.DocumentStream stream = source.openStream(con, filterManager);
			// One map per source, shared by all of its scanned documents, so a path's type comes
			// from the last document that had that path.
			Map fieldTypes = new HashMap<String, FieldType>();
			new DocumentScanner().scan(stream, (document, cursor, index) -> {

				// Walk all (nested) fields and keep the type with the highest weight for each
				final Deque<Field2> queue = new ArrayDeque<>(document.getFields(false));
				// Breadth-first: pop takes from the head and children join the tail, so nested
				// paths are handled after their parents.
				while (!queue.isEmpty()) {
					Field2 field = queue.pop();
					Map fieldValues = new HashMap<FieldType, Integer>();
					List<Entry<FieldType, Double>> weightsForFieldTypes = SqlColumnMapping.getWeightedTypes(field);
					Entry<FieldType, Double> selected = null;
					// The strict greater-than keeps the earlier entry on ties; for example weights
					// 0.2, 0.7, 0.7 select the first 0.7 entry.
					for (Entry<FieldType, Double> fieldWeight: weightsForFieldTypes) {
						if (selected == null)
							selected = fieldWeight;
						else if (fieldWeight.getValue() > selected.getValue())
							selected = fieldWeight;
					}
					fieldTypes.put(field.getPath(), selected.getKey());
					if (field.getChildCount() > 0) {
						queue.addAll(field.getChildren());
					}
				}
				// The fields of every scanned document are gathered in one map under the collection
				// name.
				fieldTypesByCollection.put(source.getCollectionName(), fieldTypes);
			}, null);
		}
		updateGenerateEnabled();
	}

	/**
	 * Also refreshes the button when falling back to the tutorial.
	 */
	private void updateLayout() {
		if (!credentials.isSet()) {
			stack.topControl = tutorialPanel;
			updateGenerateEnabled();
		} else {
			this.stack.topControl = mainPanel;
		}
		this.layout(true, true);
	}

	/**
	 * Builds the prompt on the UI thread, disables input and hands the network call to a named
	 * background thread. The thread's finally block re-enables input through asyncExec whatever
	 * the outcome.
	 */
	final void askOpenAI() {
		if (!AppInfo.checkFeature(getShell(), Feature.AI_HELPER))
			return;
		ActivityLogger.INSTANCE.logAiHelperAskQuestion();
		// Reloaded so that a key changed since the panel opened is the one used.
		loadCredentials();
		generateButton.setEnabled(false);
		questionText.setEnabled(false);
		StringBuilder promptBuilder = new StringBuilder();
		promptBuilder.append(
				"Answer only with a MongoDB find or aggregation query to answer the following question: ");
		promptBuilder.append(questionText.getText());

		for (ExportQueryTarget source: sources) {
			promptBuilder.append("\n\n");
			promptBuilder.append("Collection: '").append(source.getCollectionName()).append("'\n");
			promptBuilder.append("Fields:");
			// If any source has no scanned fields yet, the request is abandoned and the inputs are
			// enabled again.
			if (!fieldTypesByCollection.containsKey(source.getCollectionName())) {
				MessageDialogs.showError(getShell(), "Collection Scanning in progress", "The collection " + source.getCollectionName() + " still has not been scanned.");
				updateGenerateEnabled();
				questionText.setEnabled(true);
				return;
			}

			// Each field is appended as " path(TYPE)"; for example a path a.b of type T adds "
			// a.b(T)" after "Fields:".
			for (Entry<String, FieldType> entry: (Set<Entry<String, FieldType>>) ((Map) fieldTypesByCollection.get(source.getCollectionName())).entrySet()) {

				promptBuilder.append(" ").append(entry.getKey()).append("(").append(entry.getValue().toString()).append(")");
			}
		}
		promptBuilder.append(" End of prompt.");

		final String finalPrompt = promptBuilder.toString();
		askThread = new NamedThread(() -> {
			CompletionResult completionResult = null;
			try {
				// A one-element array is used because the lambda cannot assign a local. An empty
				// key returns early, and the finally block still re-enables the inputs.
				String[] password = new String[] {null};
				credentials.usePassword(pass -> password[0] = new String(pass));
				if (password[0].isEmpty())
					return;
				String token = password[0];
				ObjectMapper mapper = OpenAiService.defaultObjectMapper();
				// Sets a 30-second timeout; the client is then rebuilt with the app's SSL context,
				// system trust checks and the proxy configuration.
				okhttp3.OkHttpClient.Builder client = OpenAiService.defaultClient(token, Duration.ofSeconds(30))
						.newBuilder();
				client.sslSocketFactory(SslProvider.getInstance().getSslContext().getSocketFactory(), new SystemTrustManager(this));
				final ProxySettings proxySettings = AppSettings.getInstance().getProxySettings();
				if (AppSettings.getInstance().useCustomProxy()) {
					client.proxy(proxySettings.getProxy());
				} else {
					client.proxy(AppSettings.getInstance().getDefaultProxy());
				}
				// A Proxy-Authorization header is added only when a proxy username is configured.
				if (StringUtils.isNotEmpty(proxySettings.getUsername())) {
					client.proxyAuthenticator((route, response) -> {
						return response.request().newBuilder()
								.addHeader("Proxy-Authorization", Credentials.basic(proxySettings.getUsername(),
										proxySettings.getPassword().getPlainText()))
								.build();
					});
				}

				// The base URL comes from the ai.server.url system property, with a loopback
				// default.
				Retrofit retrofit = OpenAiService.defaultRetrofit(client.build(), mapper).newBuilder().baseUrl(System.getProperty("ai.server.url", "http://127.0.0.1:8767/")).build();
				OpenAiApi openAiApi = retrofit.create(OpenAiApi.class);
				OpenAiService service = new OpenAiService(openAiApi);

				// Echo off, up to 1000 tokens, bestOf 1 and topP 1.
				CompletionRequest request = CompletionRequest.builder().prompt(finalPrompt).echo(Boolean.valueOf(false))
						.maxTokens(Integer.valueOf(1000)).bestOf(Integer.valueOf(1)).topP(Double.valueOf(1))
						.model("text-davinci-003").build();

				completionResult = service.createCompletion(request);
			} catch (Exception _e) {
				// Error handling runs on the UI thread if the panel still exists. For an
				// HttpException the status code and error body are read, and the body, or else the
				// exception text, goes to telemetry and to the error dialog.
				WidgetUtils.runIfAlive(this, (Runnable) () -> {
					String response = "";
					Integer errorCode = null;
					if(_e instanceof HttpException) {
						errorCode = ((HttpException) _e).code();
						ResponseBody errorBody = ((HttpException) _e).response().errorBody();
						if(errorBody != null) {
							try {
								response = errorBody.string();
							} catch (IOException e) {}
						}
					}
					Document telemetryPayload = new Document();
					telemetryPayload.append("errorCode", errorCode);					
					telemetryPayload.append("message", response.isEmpty() ? _e.toString() : response);
					ActivityLogger.INSTANCE.logAiHelperError(telemetryPayload);
					
					if(response.isEmpty())
						MessageDialogs.showError(this.getShell(), "Something went wrong", _e);
					else
						MessageDialogs.showError(this.getShell(), "Something went wrong", response);
				});
			} finally {
				// Queued even after early returns and failures, so the inputs never stay disabled.
				WidgetUtils.asyncExec((Runnable) () -> {
					if (!this.isDisposed()) {
						questionText.setEnabled(true);
						updateGenerateEnabled();

					}
				});
			}

			// completionResult is still null after a caught exception; only the first choice is
			// used.
			if (completionResult == null || completionResult.getChoices().isEmpty())
				return;

			generatedQuery = completionResult.getChoices().get(0).getText();
			WidgetUtils.asyncExec(() -> {
				if (!this.isDisposed()) {

					String query = formatQuery(generatedQuery);
					consumer.accept(query);
				}
			});

		}, "AiHelpComposite::askOpenAI");
		askThread.start();
	}

	/**
	 * Trims the text, drops anything before the first "db.", rewrites a leading collection name
	 * that is not a plain identifier, and prepends a use line. For example, with source "my-col",
	 * "Here: db.my-col.find({})" becomes the use line followed by
	 * db.getCollection("my-col").find({}).
	 */
	private String formatQuery(final String query) {
		String ret = query.trim();
		if (ret.contains("db.")) {
			int dbIndex = ret.indexOf("db.");
			if (dbIndex >= 0) {
				ret = ret.substring(dbIndex);
			}

			// Longest names first, so a collection whose name prefixes another one is not matched by mistake
			List<String> collections = sources.stream()
				.map(ExportQueryTarget::getCollectionName)
				.sorted((e1, e2) -> {
					return e2.length() - e1.length();
				}).toList();
			for (String col: collections) {
				// Identifier-like names already work as db.name and are left as written.
				if (col.matches("[A-Za-z_$][A-Za-z0-9_$]*"))
					continue;
				// Names that cannot be written as db.<name> are rewritten to db.getCollection("<name>")
				String prefix = "db." + col + ".";
				if (ret.startsWith(prefix)) {
					ret = "db.getCollection(\"" + StringEscapeUtils.escapeEcmaScript(col) + "\")." + ret.substring(prefix.length());
					// Only one prefix can match the start of the query, so the loop stops after
					// the first rewrite.
					break;
				}
			}
		}
		// The use target is the first source's source name.
		String db = this.getSourceOptions().getSourceName();
		return "use " + db + "\n" + ret;
	}
}
