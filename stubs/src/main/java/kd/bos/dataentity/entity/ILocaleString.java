/* Stand-in for the host platform: a text in several languages (LocaleString). */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
