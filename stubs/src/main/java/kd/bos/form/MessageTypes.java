/* Stand-in for the host platform: the kind of a message. */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Wait, Info
}
