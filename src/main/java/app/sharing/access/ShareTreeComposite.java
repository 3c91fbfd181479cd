/*
 * Builds a panel with a select/deselect toolbar above a checkbox tree of resources of one
 * ResourceType. Connection and task types also get a second, editable mapping column. Check state
 * lives in two places: the viewer, and a synchronized map that also covers nodes with no widget
 * item yet. The check listener updates both for a clicked node and its whole subtree, while a
 * background thread seeds false for every node. A second map holds each node's CopyMode, resolved
 * lazily from the parent and overwritten per subtree by applyCopyState; the label providers read
 * it to draw the mapping column.
 */
package app.sharing.access;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.eldanex.gui.AppWindow;
import app.sharing.ResourceType;
import app.resourcetree.ConnectionTreeLabelProvider;
import app.resourcetree.TreeNode;
import t3.utils.NamedThread;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.gui.CheckboxTreeViewerImpl;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.opentree.LabelProviderWrapper;

public class ShareTreeComposite extends Composite {


    private final Tree treeWidget;
    final CheckboxTreeViewer treeViewer;
    private final ShareTreeContentProvider contentProvider;
    final ResourceType connectionType;
    /**
     * Shared with both label providers, which read its bounds for centring and draw it at the
     * right of each mapping cell.
     */
    final Image expandIcon = IconLoader.load(IconName.ExpandDown);
    protected ToolItem selectAllItem, deselectAllItem;

    /**
     * Model copy of each node's check state, kept apart from the widget so it also covers nodes
     * whose items are not created yet. The startup thread seeds absent entries with false; later
     * writes store the state whether or not the node was seeded yet.
     */
    private final Map checkedStates = Collections.synchronizedMap(new LinkedHashMap<TreeNode, Boolean>());
    /**
     * A node's first resolve stores its inherited mode here. After that, a later change to a
     * parent reaches this node only through applyCopyState.
     */
    private final Map<TreeNode, CopyMode> grayStates = Collections
            .synchronizedMap(new LinkedHashMap<TreeNode, CopyMode>());

    /**
     * The same list object is cleared and refilled by every getCheckedItems call, so a list
     * returned earlier changes with the next call.
     */
    public List checkedItems = new ArrayList<>();


    public ShareTreeComposite(AppWindow mainWindow, Composite parent, ResourceType connectionType) {
        super(parent, SWT.NONE);
        this.connectionType = connectionType;

        setLayout(LayoutBuilder.fillDefaults().margins(1, 1)
                .build());

        createToolbar(this);
        Composite treeComp = new Composite(this, SWT.NONE);
        treeComp.setLayoutData(LayoutDataBuilder.create()
                .grab(true, true)
                .build());

        TreeColumnLayout layout = new TreeColumnLayout();
        treeComp.setLayout(layout);

        // The tree sits inside treeComp so that treeComp's TreeColumnLayout can size the columns
        // by their weights.
        treeWidget = (Tree) WidgetFactory.CHECKBOX_TREE.create(treeComp);
        treeWidget.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .build());
        treeViewer = new CheckboxTreeViewerImpl(treeWidget);
        // Level 2 shows the top-level nodes expanded, with their direct children visible, when the
        // input is set.
        treeViewer.setAutoExpandLevel(2);
        this.contentProvider = new ShareTreeContentProvider(mainWindow, treeViewer, connectionType);
        configureColumns(layout);

        // The content provider has to be in place before setInput, which passes the provider's own
        // root nodes as input.
        treeViewer.setContentProvider(contentProvider);
        treeViewer.setInput(contentProvider.getNodes());
        treeViewer.addTreeListener(new TreeExpandListener(this));

        // On a user click, the node's new state is stored first, then cascaded to every descendant
        // in both the viewer and the map.
        treeViewer.addCheckStateListener(event -> {
            TreeNode changedNode = (TreeNode) event.getElement();
            boolean checked = event.getChecked();
            checkedStates.put(changedNode, checked);
            setSubtreeChecked(changedNode, checked);
        });

        // initialise the check state of every node on a separate thread
        new NamedThread(() -> {
            // Seeds every node below the provider's roots with false, keeping any state already
            // stored for a node.
            Deque<TreeNode> stack = new ArrayDeque<>(getContentProvider().getNodes());

            while (!stack.isEmpty()) {
                TreeNode current = stack.pop();
                // addAll appends children to the tail and pop takes from the head, so nodes are
                // visited breadth-first; each node is still reached once per parent listing it.
                if (!current.getChildren().isEmpty()) {
                    stack.addAll(current.getChildren());
                }

                // putIfAbsent keeps any state the check listener stored before the thread got to
                // this node. Because the map is synchronized, this check and the write happen as
                // one step.
                checkedStates.putIfAbsent(current, false);
            }
        }, "Rtree").start();
    }

    /**
     * A node without an entry in checkedStates is treated as unchecked. Any gray mark is cleared
     * so the widget shows the stored value.
     */
    final void restoreChecked(TreeNode node) {
        // The map is raw, so the stored value is cast back to Boolean.
        boolean prevChecked = (Boolean)checkedStates.getOrDefault(node, false);
        treeViewer.setChecked(node, prevChecked);
        treeViewer.setGrayed(node, false);
    }

    /**
     * The viewer call updates only existing items. The walk below writes the same state for every
     * descendant in the map, so nodes without items stay in step.
     */
    final void setSubtreeChecked(TreeNode node, boolean checked) {
        treeViewer.setSubtreeChecked(node, checked);

        Stack<TreeNode> stack = new Stack<>();
        stack.add(node);
        while(!stack.isEmpty()) {
            TreeNode current = stack.pop();
            if(!current.getChildren().isEmpty()) {
                stack.addAll(current.getChildren());
            }
            checkedStates.put(current, checked);
        }

        // Forces a repaint so the owner-drawn mapping column reflects the new state.
        treeViewer.getTree().redraw();
    }

    /**
     * Creates a three-column panel holding the toolbar. Both buttons get listeners that are handed
     * this composite.
     */
    private void createToolbar(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(LayoutBuilder.create()
                .columns(3)
                .equalWidth(false)
                .build());
        panel.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .build());

        final ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(panel);
        toolBar.setLayoutData(LayoutDataBuilder.create()
                .build());

        selectAllItem = new ToolItem(toolBar, SWT.PUSH);
        selectAllItem.setText("Select all");
        selectAllItem.setImage(IconLoader.load(IconName.SelectAll));
        selectAllItem.addSelectionListener(new SelectAllListener(this));

        deselectAllItem = new ToolItem(toolBar, SWT.PUSH);
        deselectAllItem.setText("Deselect all");
        deselectAllItem.setImage(IconLoader.load(IconName.DeselectAll));
        deselectAllItem.addSelectionListener(new DeselectAllListener(this));
    }


    public ResourceType getConnectionType() {
        return connectionType;
    }

    /**
     * Recursion resolves every ancestor up to the root, which defaults to DONT_COPY, and stores
     * each result on the way back. For example, if the root was never set, both root and child end
     * up stored as DONT_COPY. If applyCopyState gave the root mode M, an unresolved child gets M.
     * A null node returns UNAVAILABLE.
     */
    final CopyMode resolveCopyState(TreeNode node) {
        if (node == null) {
            return CopyMode.UNAVAILABLE;
        }
        CopyMode rootPermission = (node.getParent() == null) ? CopyMode.DONT_COPY
                : resolveCopyState(node.getParent());

        return grayStates.computeIfAbsent(node, k -> rootPermission);
    }

    /**
     * Overwrites the mode of the node and of every descendant. The recursion is as deep as the
     * subtree.
     */
    void applyCopyState(TreeNode node, CopyMode mode) {
        grayStates.put(node, mode);
        node.getChildren().forEach(subNode -> applyCopyState(subNode, mode));
    }


    /**
     * Name has weight 3 and the second column weight 2, a 60/40 split of the width. Types other
     * than the two connection types and TASK get only the Name column.
     */
    private void configureColumns(TreeColumnLayout layout) {
        TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
        layout.setColumnData(column.getColumn(), new ColumnWeightData(3));
        column.getColumn().setText("Name");
        column.setLabelProvider(new ConnectionTreeLabelProvider());

        if (connectionType == ResourceType.MONGODB_CONNECTION || connectionType == ResourceType.SQL_CONNECTION) {
            column = new TreeViewerColumn(treeViewer, SWT.NONE);
            layout.setColumnData(column.getColumn(), new ColumnWeightData(2));
            column.getColumn().setText("Copy Operation");
            column.setLabelProvider(new ConnectionLabelProvider(this, new LabelProviderWrapper(new ColumnLabelProvider())));
            column.setEditingSupport(new MappingEditingSupport(this));
        }
        else if (connectionType == ResourceType.TASK) {
            column = new TreeViewerColumn(treeViewer, SWT.NONE);
            layout.setColumnData(column.getColumn(), new ColumnWeightData(2));
            column.getColumn().setText("Connection mapping");
            column.setLabelProvider(new TaskLabelProvider(this, new LabelProviderWrapper(new ColumnLabelProvider())));
            column.setEditingSupport(new MappingEditingSupport(this));
        }

    }

    public ShareTreeContentProvider getContentProvider() {
        return contentProvider;
    }

    /**
     * Reads check state from the widget, not from checkedStates, so only TreeItems the tree has
     * created are visited.
     */
    public List getCheckedItems() {
        checkedItems.clear();
        if (treeWidget != null) {
            for (TreeItem item : treeWidget.getItems()) {
                collectCheckedItems(item);
            }
        }
        return checkedItems;
    }

    private void collectCheckedItems(TreeItem item) {
        // Items whose data is not a TreeNode are left out. Children are visited even when their
        // parent is unchecked.
        if (item.getChecked() && item.getData() instanceof TreeNode) {
            checkedItems.add((TreeNode) item.getData());
        }

        for (TreeItem child : item.getItems()) {
            collectCheckedItems(child);
        }
    }
}
