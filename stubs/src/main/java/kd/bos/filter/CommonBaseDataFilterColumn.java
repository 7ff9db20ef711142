/* Stand-in for the host platform: a common filter column over a base-data field. */
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
