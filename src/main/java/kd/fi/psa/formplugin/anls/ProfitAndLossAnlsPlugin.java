/*
 * Returns the fixed configuration tag used for this analysis page.
 */
package kd.fi.psa.formplugin.anls;

/**
 * 损益分析-个人集团
 */
public class ProfitAndLossAnlsPlugin extends AbstractAnlsHomePlugin {
	
	@Override
	protected String getConfigtag() {
		return "psa_anls_profitloss_blue";
	}
	
}
