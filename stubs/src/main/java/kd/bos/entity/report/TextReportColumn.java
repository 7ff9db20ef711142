/* Stand-in for the host platform: a text column of a report. */
package kd.bos.entity.report;

public class TextReportColumn extends ReportColumn {
}
