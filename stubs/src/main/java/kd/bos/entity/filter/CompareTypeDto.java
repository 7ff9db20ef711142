/* Stand-in for the host platform: a compare option of a filter column. */
package kd.bos.entity.filter;

import java.io.Serializable;

public class CompareTypeDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private boolean visible = true;

    public CompareTypeDto() {
    }

    /** Id, name, then the host's display flags and parameters, of which only visibility is kept here. */
    public CompareTypeDto(String id, kd.bos.dataentity.entity.LocaleString name, boolean visible, String className,
                          int minValueCount, int maxValueCount, boolean multi, boolean hasValue, boolean sys, boolean tree) {
        this.id = id;
        this.name = name == null ? null : name.getLocaleValue();
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
