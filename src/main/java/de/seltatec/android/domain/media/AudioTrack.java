/*
 * Realm-persisted model of one audio track, holding a title, a position and a file reference as
 * plain strings, with getters and setters that do no validation.
 */
package de.seltatec.android.domain.media;

import io.realm.RealmObject;

public class AudioTrack extends RealmObject {

    private String title;
    private String position;
    private String file;

    /**
     * Title and position start as empty strings, but file stays null until setFile is called.
     */
    public AudioTrack() {
        this.title = "";
        this.position = "";
    }

    public String getFile() {
        return file;
    }

    public String getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
