/*
 * Root node for one shared folder: it takes its name from the folder and reports itself as not
 * local, which makes the connection folders read the folder's resource ids instead of the local
 * stores.
 */
package app.resourcetree;

import java.util.Objects;

import app.sharing.Permission;
import app.sharing.SharedFolder;
import t3.utils.gui.icons.IconName;

public class TeamFolderNode extends ConnectionRootNode {

    private final SharedFolder project;

    public TeamFolderNode(SharedFolder project) {
        super(project.getName());
        this.project = project;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public IconName getImageType() {
        return IconName.TeamSharingFolder;
    }

    public SharedFolder getProject() {
        return project;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TeamFolderNode that = (TeamFolderNode) o;
        return project.equals(that.project);
    }

    @Override
    public int hashCode() {
        return Objects.hash(project);
    }

    @Override
    public boolean isEditable(){
       return project != null && project.getPermission() != Permission.READONLY;
    }
}
