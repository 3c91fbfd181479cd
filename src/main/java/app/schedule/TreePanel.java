/*
 * Builds a JFace tree over TaskRepository. The content provider asks findChildren for each level
 * and passes the result through visible; the label provider appends the schedule text. A
 * repository listener refreshes the viewer after every change until the panel is disposed. Folders
 * stay when hideEmptyFolders is false or when they hold a shown task at any depth; tasks stay when
 * no type set is given or their category is in it. Enter hands the selection to onOpen, and every
 * selection change calls onSelection.
 */
package app.schedule;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

import t3.schedule.model.ItemType;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconLoader;

/**
 * The tree of saved tasks and folders, kept up to date with the repository. Enter opens the
 * selected items.
 */
public class TreePanel extends Composite {
	private final TreeViewer viewer;
	private final boolean hideEmptyFolders;
	private Set<ItemType> itemTypes;

	public TreePanel(Composite parent, boolean multiSelect, GridData layoutData, Consumer<List<SavedItem>> onOpen, Runnable onSelection, boolean hideEmptyFolders) {
		super(parent, SWT.NONE);
		this.hideEmptyFolders = hideEmptyFolders;
		setLayout(LayoutBuilder.fillDefaults().build());
		setLayoutData(layoutData);
		viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | (multiSelect ? SWT.MULTI : SWT.SINGLE));
		viewer.getTree().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return visible(null).toArray();
			}

			@Override
			public Object[] getChildren(Object parent) {
				return visible(((SavedItem) parent).getId()).toArray();
			}

			@Override
			public Object getParent(Object element) {
				// Top-level items have a null parentId, so findTask matches no id and returns
				// null, marking the element as a root.
				return TaskRepository.getInstance().findTask(((SavedItem) element).getParentId(), null);
			}

			@Override
			public boolean hasChildren(Object element) {
				// Only folders can expand, and a folder whose children are all filtered out shows
				// no expander.
				return ((SavedItem) element).isFolder() && !visible(((SavedItem) element).getId()).isEmpty();
			}
		});
		viewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				SavedItem item = (SavedItem) element;
				return item.getName() + (item.getTrigger() == null ? "" : "  [" + item.getTrigger() + "]");
			}

			@Override
			public Image getImage(Object element) {
				return IconLoader.load(((SavedItem) element).getImageType());
			}
		});
		viewer.setInput(TaskRepository.getInstance());
		Runnable refresh = () -> WidgetUtils.runIfAlive(viewer.getControl(), viewer::refresh);
		TaskRepository.getInstance().addListener(refresh);
		// Removing the listener on dispose stops the repository from holding and refreshing a
		// panel that is gone.
		addDisposeListener(e -> TaskRepository.getInstance().removeListener(refresh));
		viewer.addSelectionChangedListener(e -> onSelection.run());
		viewer.getTree().addListener(SWT.KeyDown, e -> {
			if (e.character == SWT.CR && !getSelection().isEmpty()) onOpen.accept(getSelection());
		});
	}

	private List<SavedItem> visible(java.util.UUID parentId) {
		// Example: with hideEmptyFolders true and itemTypes {EXPORT}, a folder holding only a
		// RESCHEMA task is dropped, because hasVisibleTask finds no shown task under it.
		return TaskRepository.getInstance().findChildren(parentId).stream().filter(i -> i.isFolder()
				? !hideEmptyFolders || hasVisibleTask(i) : itemTypes == null || itemTypes.contains(i.getCategory())).collect(Collectors.toList());
	}

	private boolean hasVisibleTask(SavedItem folder) {
		// Recurses through subfolders, so a folder counts as non-empty only when some task is
		// shown below it.
		return visible(folder.getId()).stream().anyMatch(i -> !i.isFolder() || hasVisibleTask(i));
	}

	/** Shows only items of these types, folders among them when FOLDER is given. */
	public void setItemTypes(Set itemTypes) {
		// A null set shows tasks of every category.
		this.itemTypes = itemTypes;
		viewer.refresh();
	}

	public Tree getTree() {
		return viewer.getTree();
	}

	public void expandToLevel(int level) {
		viewer.expandToLevel(level);
	}

	public List<SavedItem> getSelection() {
		return viewer.getStructuredSelection().toList();
	}
}
