/* Stand-in for the host platform: the running import's context; progress is printed. */
package kd.bos.form.plugin.impt;

public class ImportContext {
    public void feedbackProgress(int percent, Object data, String message) {
        if (message != null) {
            host.Runtime.print("  import progress " + percent + "%: " + message);
        }
    }

    private final java.util.Map<String, Object> option = new java.util.HashMap<>();

    {
        option.put("importtype", "new");
    }

    public java.util.Map<String, Object> getOption() {
        return option;
    }
}
