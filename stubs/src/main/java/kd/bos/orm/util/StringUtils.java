/* Stand-in for the host platform: string helpers, handed on to commons-lang3. */
package kd.bos.orm.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
