/*
 * Supplies text, styled text, icons, foreground colours and fonts for the nodes the connection
 * tree shows. Every icon except the collection-history one is loaded into a field when the
 * provider is created. getImage picks one through an ordered chain of instanceof tests, so the
 * earlier test wins for an element that matches more than one, and a placeholder item gets no
 * icon. Three colours are registered under fixed keys in the shared JFace colour registry when the
 * class loads.
 */
package t3.utils.opentree;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.Platform;
import t3.utils.TextUtils2;
import t3.utils.security.principal.PrincipalType;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.opentree.folders.ConnectionHost;
import t3.utils.docking.WidgetUtils;

public class ConnectionTreeLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider {
	private final Image connectionImage = IconLoader.load(IconName.OpenConnectionsTreeConnection);
	private final Image connectionLockImage = IconLoader.load(IconName.OpenConnectionsTreeConnectionLock);
	private final Image databaseImage = IconLoader.load(IconName.OpenConnectionsTreeDatabase);
	private final Image collectionImage = IconLoader.load(IconName.OpenConnectionsTreeCollection);
	private final Image timeSeriesImage = IconLoader.load(IconName.OpenConnectionsTreeCollectionTimeSeries);
	private final Image viewImage = IconLoader.load(IconName.OpenConnectionsTreeView);
	private final Image codeImage = IconLoader.load(IconName.Code);
	private final Image gridFsBucketImage = IconLoader.load(IconName.OpenConnectionsTreeGridFsBucket);
	private final Image usersImage = IconLoader.load(IconName.OpenConnectionsTreeUsers);
	private final Image rolesImage = IconLoader.load(IconName.OpenConnectionsTreeRoles);
	private final Image userRoleImage = IconLoader.load(IconName.OpenConnectionsTreeUserRole);
	private final Image indexImage = IconLoader.load(IconName.OpenConnectionsTreeIndex);
	private final Image sessionImage = IconLoader.load(IconName.Session);
	private final Image replicaSetImage = IconLoader.load(IconName.ReplicaSet);
	private final Image primaryServerImage = IconLoader.load(IconName.ServerPrimary);
	private final Image secondaryServerImage = IconLoader.load(IconName.ServerSecondary);
	private final Image folderMacImage = IconLoader.load(IconName.OpenConnectionsTreeFolder);
	private final Image folderImage = IconLoader.load(IconName.OpenConnectionsTreeFolder);
	private final Image favoriteSelectedImage = IconLoader.load(IconName.FavoriteSelected);

	private static final String NORMAL_COLOR_KEY = "__stack__viewer_normal_color";
	private static final String PALE_COLOR_KEY = "__stack__viewer_pale_color";
	private static final String ACCENT_COLOR_KEY = "__stack__viewer_accent_color";
	static {
		ColorRegistry cr = JFaceResources.getColorRegistry();
		cr.put(NORMAL_COLOR_KEY, new RGB(0, 0, 0));
		cr.put(PALE_COLOR_KEY, new RGB(112, 112, 112));
		cr.put(ACCENT_COLOR_KEY, new RGB(0, 0, 128));
	}

	private static final Styler normalStyler = StyledString.createColorRegistryStyler(NORMAL_COLOR_KEY, null);
	private static final Styler paleStyler = StyledString.createColorRegistryStyler(PALE_COLOR_KEY, null);
	private static final Styler accentStyler = StyledString.createColorRegistryStyler(ACCENT_COLOR_KEY, null);

	@Override
	public String getText(Object element) {
		if (element instanceof DataSourceNode) {
			return getStyledText(element).toString();
		}
		return TextUtils2.convert(element);
	}

	@Override
	public StyledString getStyledText(Object element) {
        if (element instanceof ViewSource) {
            ViewSource viewSrcNode = (ViewSource) element;
            return TextUtils2.styled(
                    viewSrcNode.getName() + " (on: "
                            + TextUtils2.convert(viewSrcNode.owner.sourceName) + ")",
                    viewSrcNode.getStyler());
        }

		if (element instanceof DataSourceNode) {
			DataSourceNode node = (DataSourceNode) element;
			return node.getAlias() == null ? TextUtils2.styled(node.getName(), node.getStyler()) : node.getStyledLabel();
		}

		return new StyledString(element.toString());
	}

	@Override
	public Image getImage(Object element) {
	    if (element instanceof TreeData) {
	        return favoriteSelectedImage;
	    }

		if (element instanceof ConnectionProxyNode) {
			// A proxy node shows the same icon as the connection node it wraps, found by recursing
			// into getImage.
			return getImage(((ConnectionProxyNode) element).getConnectionNode());
		}

		if (element instanceof ConnectionNode) {
		    ConnectionNode connNode = (ConnectionNode) element;

		    // The lock icon needs both the READ_ONLY_LOCK feature and a server reported as
		    // read-only; otherwise the plain connection icon is used.
		    if (AppInfo.hasFeature(Feature.READ_ONLY_LOCK)
		            && connNode.getConnection().getServerInfo().isReadOnly()) {
		        return connectionLockImage;
		    }

			return connectionImage;
		}

		if (element instanceof DatabaseNode) {
			return databaseImage;
		}
		if (element instanceof ReplicaSetNode) {
			return replicaSetImage;
		}
		if (element instanceof ReplicaMemberNode) {
			if (((ReplicaMemberNode) element).isPrimary()) {
				return primaryServerImage;
			}
			return secondaryServerImage;
		}

		if (element instanceof ViewSource) {
		    if (((ViewSource)element).isPlaceholder()) {
                return null;
            }

		    return viewImage;
		}

		if (element instanceof ConnectionHost) {
			return Platform.isMac() ? folderMacImage : folderImage;
		}
		if (element instanceof GridFsBucketNode) {
			return gridFsBucketImage;
		}
		if (element instanceof CollectionHistoryNode) {
			// This icon is loaded on every call instead of being held in a field.
			return IconLoader.load(IconName.CollectionHistory);
		}

		if (element instanceof IndexGroupNode) {
			return indexImage;
		}

		// ViewNode is tested before CollectionNode, so an element of both types follows these
		// rules. The first matching predicate decides the icon, and a flag of null or false falls
		// through to the plain collection icon.
		if (element instanceof ViewNode) {
		    ViewNode node = (ViewNode) element;

			if (node.isPlaceholder()) {
				return null;
			}

			if (node.isStoredFunctions()) {
				return codeImage;
			}

			if (node.isSystemUsers()) {
				return usersImage;
			}

			if (node.isSystemRoles()) {
				return rolesImage;
			}

			if (node.isIndexesNode()) {
				return indexImage;
			}

			if (node.isSessionsNode()) {
				return sessionImage;
			}

			if (Boolean.TRUE.equals(node.getFlag())) {
				return timeSeriesImage;
			}

			return collectionImage;
		}
		if (element instanceof CollectionNode) {
		    CollectionNode node = (CollectionNode) element;

            if (node.isPlaceholder()) {
                return null;
            }

            if (Boolean.TRUE.equals(node.getFlag())) {
            	return timeSeriesImage;
            }

			return collectionImage;

		}
		if (element instanceof IndexNode) {
			if (((IndexNode) element).isPlaceholder()) {
				return null;
			}
			return indexImage;
		}
		if (element instanceof FunctionItem) {
			if (((FunctionItem) element).isPlaceholder()) {
				return null;
			}
			return codeImage;
		}
		if (element instanceof UserItem) {
			if (((UserItem) element).isPlaceholder()) {
				return null;
			}
			return usersImage;
		}
		if (element instanceof RoleItem) {
		    RoleItem roleItem = (RoleItem) element;
			if (roleItem.isPlaceholder()) {
				return null;
			}
			// A role whose principal type is USER gets the user-role icon; any other type gets the
			// roles icon.
			if (roleItem.getRole().getType() == PrincipalType.USER) {
				return userRoleImage;
			}
			return rolesImage;
		}

		return super.getImage(element);
	}

	@Override
	public Color getForeground(Object element) {
		// Per-node colouring applies only with the CONNECTION_COLORING feature; otherwise the
		// default foreground is used.
		if (element instanceof DataSourceNode && AppInfo.hasFeature(Feature.CONNECTION_COLORING)) {
		    return ((DataSourceNode) element).getColor();
		}

		return super.getForeground(element);
	}

	@Override
	public Font getFont(Object element) {
    	// Connection nodes use the dialog title main font; every other element keeps the default
    	// font.
    	if (element instanceof ConnectionNode) {
    		return FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, WidgetUtils.getDisplay());
    	}
		return super.getFont(element);
	}
}
