/*
 * Holds an IM user's id, name and photo. The name is fixed at construction, while the id and photo
 * can be changed only from inside the package.
 */
package hk.gartano.android;

import android.graphics.Bitmap;

/**
 * An IM user: id, name and photo.
 */
public final class FTIMUser {

    private String id;
    private final String name;
    private Bitmap photo;

    public FTIMUser(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
