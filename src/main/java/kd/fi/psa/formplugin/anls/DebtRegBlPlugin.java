/*
 * Debt-risk board that only supplies its configuration tag.
 */
package kd.fi.psa.formplugin.anls;

/**
 * @description: 债务风险 蓝色主题插件
 */
public class DebtRegBlPlugin extends AbstractAnlsHomePlugin {

    @Override
    protected String getConfigtag() {
        return "psa_anls_debt_blue";
    }
}
