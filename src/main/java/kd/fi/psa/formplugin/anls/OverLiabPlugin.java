/*
 * Returns the fixed configuration tag used for this analysis page.
 */
package kd.fi.psa.formplugin.anls;

/**
 * 超负债事项
 */
public class OverLiabPlugin extends AbstractAnlsHomePlugin {
	
	@Override
	protected String getConfigtag() {
		return "psa_over_liab_screen";
	}
	
}
