/* Stand-in for the host platform: the forms' runtime configuration, from their designs. */
package kd.bos.form;

public class FormMetadataCache {
    /** A form's configuration: its model type is bill for bills and base data, report for reports, else dynamic. */
    public static FormConfig getFormConfig(String formId) {
        host.Meta.Form design = host.Meta.require(formId);
        return new FormConfig(design.isEntity() ? "bill" : "report".equals(design.kind) ? "report" : "dynamic");
    }

    public static String getFormAppId(String formId) {
        return host.Meta.require(formId).appId;
    }
}
