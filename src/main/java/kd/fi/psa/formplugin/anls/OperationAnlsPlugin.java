/*
 * Returns the fixed configuration tag used for this analysis page.
 */
package kd.fi.psa.formplugin.anls;

/**
 * 经营分析-个人集团
 */
public class OperationAnlsPlugin extends AbstractAnlsHomePlugin {
	
	@Override
	protected String getConfigtag() {
		return "psa_anls_operanls_blue";
	}
	
}
