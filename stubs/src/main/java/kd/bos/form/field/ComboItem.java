/* Stand-in for the host platform: an item of a drop-down control. */
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private LocaleString caption;
    private String value;

    private boolean itemVisible = true;

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    public ComboItem() {
    }

    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this(caption, value, imageKey);
        this.itemVisible = itemVisible;
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    /**
     * This stub drops the imageKey argument, so the item has no image; the platform's ComboItem
     * keeps it as the item's image key.
     */
    public ComboItem(LocaleString caption, String value, String imageKey) {
        this(caption, value);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
