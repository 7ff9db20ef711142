/*
 * Financial regulation board that only supplies its configuration tag.
 */
package kd.fi.psa.formplugin.anls;

public class FinRegBlPlugin extends AbstractAnlsHomePlugin {

    @Override
    protected String getConfigtag() {
        return "psa_fin_reg_screen";
    }
}
