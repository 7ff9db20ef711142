/*
 * Financial monitoring board that only supplies its configuration tag.
 */
package kd.fi.psa.formplugin.anls;

public class FinancialMonitorAnlsPlugin extends AbstractAnlsHomePlugin {

    @Override
    protected String getConfigtag() {
        return "psa_financial_monitor";
    }
}
