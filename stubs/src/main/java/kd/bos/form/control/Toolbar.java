/* Stand-in for the host platform: a toolbar; its items' clicks go to the item-click listeners. */
package kd.bos.form.control;

public class Toolbar extends Control {
}
