package t3.utils.opentree;

import t3.utils.opentree.folders.BucketsFolder;

/**
 * A GridFS bucket: the pair of collections "name.files" and "name.chunks".
 */
public class GridFsBucketNode extends NamedItem {

    public GridFsBucketNode(String name, BucketsFolder parent) {
        super(name, parent);
        parent.register(this);
    }

    @Override
    public String getBucketName() {
        return name;
    }
}
