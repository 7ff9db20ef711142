/* Stand-in for the host platform: an embedded page; only its address is kept and shown. */
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        state().put("src", src);
    }

    public String getSrc() {
        return (String) state().get("src");
    }
}
