package net.renrira.smail.activity;

import java.io.File;

/**
 * A picture file plus its position. That position is what the grid passes to getThumbnail and
 * createDirPreview.
 */
public class ImageItem {
    private File file;
    private int position;
    private boolean selected;

    public ImageItem(File _file, int _position) {
        this.file = _file;
        this.position = _position;
        // New items always start unselected.
        this.selected = false;
    }

    public File getFile() {
        return this.file;
    }

    public void setPosition(int _position) {
        this.position = _position;
    }

    public void setFile(File _file) {
        this.file = _file;
    }

    public void setSelected(boolean _selected) {
        this.selected = _selected;
    }

    public int getPosition() {
        return this.position;
    }

    public boolean isSelected() {
        return this.selected;
    }
}
