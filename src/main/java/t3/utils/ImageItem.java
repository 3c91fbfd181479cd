package t3.utils;

import org.eclipse.swt.graphics.Image;

/**
 * A row of a LicenseTreePanel: an optional image, a name and a second line of text (for people,
 * their email).
 */
public class ImageItem {

    private final Image image;
    private final String name;
    private final String email;

    public ImageItem(Image image, String name, String email) {
        this.image = image;
        this.name = name;
        this.email = email;
    }

    public Image getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
