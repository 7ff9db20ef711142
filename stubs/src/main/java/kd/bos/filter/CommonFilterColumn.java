/* Stand-in for the host platform: a common filter column with its drop-down items; the filter scheme
 * holds the same columns, so it is one of the scheme's columns too. */
package kd.bos.filter;

public class CommonFilterColumn extends SchemeFilterColumn {
}
