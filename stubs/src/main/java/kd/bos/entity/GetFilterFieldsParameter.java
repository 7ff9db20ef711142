/* Stand-in for the host platform: the entity whose filter columns are asked for. */
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType mainEntityType;

    public GetFilterFieldsParameter(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
