/* Stand-in for the host platform: an HTML content control; its content shows with the page. */
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        state().put("content", content);
    }

    public String getContent() {
        return (String) state().get("content");
    }
}
