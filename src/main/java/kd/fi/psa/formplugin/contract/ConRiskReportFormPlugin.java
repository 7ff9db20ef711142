/*
 * Drives a contract risk report page. After binding it starts the filter's search and passes the
 * page's custom show parameters into the query. After each query, and on each row click, it posts
 * a row's contract id and direction as JSON to a graph URL, shows the reply in an iframe and shows
 * the row's description in a label. getUrl picks the graph URL from the psa app parameters of the
 * current org, keyed by the pluginName custom parameter. With no pluginName, or no URL, nothing is
 * posted, and a hyperlink click in the grid opens the contract bill read-only in a new main tab.
 */
package kd.fi.psa.formplugin.contract;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpClientUtils;

public class ConRiskReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, RowClickEventListener {
    private static final Log logger = LogFactory.getLog(ConRiskReportFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid key reportlistap is the same key that entryRowClick and afterQuery read from,
        // and registering both listeners here is what routes hyperlink and row clicks to this
        // plugin.
        ReportList entryGrid = (ReportList)this.getView().getControl("reportlistap");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        DynamicObject rowData = e.getRowData();
		if (rowData !=null) {
			// The row's id is used as the primary key of mscon_contract, so report rows must carry
			// the contract id in their id field.
			Long id = rowData.getLong("id");
			BillShowParameter fsp = new BillShowParameter();
			fsp.setFormId("mscon_contract");
			fsp.setPkId( id);
			fsp.setStatus(OperationStatus.VIEW);
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(fsp);
		}
    }

    /**
	 * 行点击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent e) {
		ReportList reportList = (ReportList) this.getControl("reportlistap");

		// The row comes from the grid's focus row, not from the event, so it is whichever row the
		// grid state marks as focused.
		int row = reportList.getEntryState().getFocusRow();
		DynamicObject rowData = reportList.getReportModel().getRowData(row);
		
		if (rowData !=null) {
			Long id = rowData.getLong("id");
			String description = rowData.getString("description");
			Map<String, Object> paramMap = new HashMap<>();
			// The id is sent as a string, e.g. id 1001 on a payment-side row gives
			// {"contract_id":"1001","direction":"PAY"}.
			paramMap.put("contract_id", String.valueOf(id));
			paramMap.put("direction", rowData.getString("direction"));
			
			String paramJson = JSON.toJSONString(paramMap);
			Map<String, String> header = new HashMap<>();
	        header.put("Content-Type", "application/json");
	        header.put("Expect", "");
	        
	        // pluginName is read from the page's own show parameters; without it the method does
	        // nothing more.
	        String pluginName = (String) this.getView().getFormShowParameter().getCustomParam("pluginName");
	        if (null != pluginName) {
	        	String url = getUrl(pluginName);
	        	
	        	logger.info("url:" + url);
        		logger.info("paramJson:" + paramJson);
	        	// For a known pluginName with no configured URL, getUrl has already shown a tip,
	        	// and an unknown pluginName also yields null and returns here without any message.
	        	if (StringUtils.isEmpty(url)) {
                	return;
                }
	        	String html = null;
	        	try {
					// The reply body itself is used as the iframe source, so the service's answer
					// is treated as the address to display.
					html = HttpClientUtils.postjson(url, header, paramJson, 60000, 600000);
				} catch (IOException e1) {
					// A failed post is logged and reported to the user; the iframe and label keep
					// their content.
					logger.error(e1);
					this.getView().showErrorNotification(ResManager.loadKDString("知识图谱服务请求失败，请稍后重试。", "ConRiskReportFormPlugin_4",
							"fi-psa-formplugin", new Object[0]));
					return;
				}
	        	logger.info("html:" + html);
	        	IFrame iframe = this.getView().getControl("iframeap");
				iframe.setSrc(html);
				Label risklabelap = this.getView().getControl("risklabelap");
				risklabelap.setText(description);
	        }
		}
		
	}

    /**
     * afterBindData
     * 执行查询
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Calling search here runs the report query as soon as the page is bound, without the user
        // pressing search.
        ReportFilter filter = getView().getControl("reportfilterap");
        filter.search();
    }


    /**
     * beforeQuery
     * <p>
     * 查询之前设置自定义查询参数
     *
     * @param queryParam
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        //传递参数
        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
        // Passing all custom show parameters on is how pluginName and entity reach
        // ConRiskReportQueryPlugin.query, which reads and removes them.
        queryParam.setCustomParam(customParam);
    }

    /**
     * 校验查询数据
     * 返回false不查询报表数据
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Always true, so every query goes ahead.
        return true;
    }
    

    /**
     * afterQuery
     * 查询之后触发
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
    	// Repeats the graph lookup of entryRowClick for a fixed row, so the iframe can show a
    	// graph without any click.
    	ReportList reportList = (ReportList) this.getControl("reportlistap");

		// Reads row index 1 of the report model; when rowData is null nothing is posted and the
		// iframe and label keep their content.
		DynamicObject rowData = reportList.getReportModel().getRowData(1);
		
		if (rowData !=null) {
			Long id = rowData.getLong("id");
			String description = rowData.getString("description");
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("contract_id", String.valueOf(id));
			paramMap.put("direction", rowData.getString("direction"));
			
			String paramJson = JSON.toJSONString(paramMap);
			Map<String, String> header = new HashMap<>();
	        header.put("Content-Type", "application/json");
	        header.put("Expect", "");
	        
	        String pluginName = (String) this.getView().getFormShowParameter().getCustomParam("pluginName");
	        if (null != pluginName) {
	        	String url = getUrl(pluginName);
	        	
	        	logger.info("url:" + url);
        		logger.info("paramJson:" + paramJson);
	        	if (StringUtils.isEmpty(url)) {
                	return;
                }
	        	String html = null;
	        	try {
					html = HttpClientUtils.postjson(url, header, paramJson, 60000, 600000);
				} catch (IOException e) {
					logger.error(e);
				}
	        	logger.info("html:" + html);
	        	IFrame iframe = this.getView().getControl("iframeap");
				iframe.setSrc(html);
				Label risklabelap = this.getView().getControl("risklabelap");
				risklabelap.setText(description);
	        }
		}
    }
    
    /**
     * 获取URL
     * @param pluginName 微前端名称
     * @return  url URL地址
     */
    private String getUrl(String pluginName) {
    	// Parameters of the psa app are loaded for the current org on every call, so a change to
    	// them is picked up on the next click or query.
    	AppParam param = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), Long.valueOf(RequestContext.get().getOrgId()));
		Map<String, Object> appParam = SystemParamServiceHelper.loadAppParameterFromCache(param);
		String url = null;
    	// Each of the three known plugin names reads its own graph URL key (lrcgraphurl,
    	// pcrcgraphurl, pcrgraphurl); any other name leaves url null without a tip.
    	switch (pluginName) {
    	case "2360920092373668864":
    		url = (String)appParam.get("lrcgraphurl");
    		// An empty parameter shows a tip telling the user where to maintain it, and the empty
    		// value is still returned so the caller stops.
    		if (StringUtils.isEmpty(url)) {
		    	this.getView().showTipNotification(ResManager.loadKDString("当前指标未查询到知识图谱URL地址，请前往“基础服务云>公共设置>系统参数>监管分析”维护。", "ConRiskReportFormPlugin_3",
						"fi-psa-formplugin", new Object[0]));
    		}
        	break;
    	case "2361138168373540864":
    		url = (String)appParam.get("pcrcgraphurl");
    		if (StringUtils.isEmpty(url)) {
    			this.getView().showTipNotification(ResManager.loadKDString("当前指标未查询到知识图谱URL地址，请前往“基础服务云>公共设置>系统参数>监管分析”维护。", "ConRiskReportFormPlugin_3",
						"fi-psa-formplugin", new Object[0]));
    		}
        	break;
    	case "2361138760416327680":
    		url = (String)appParam.get("pcrgraphurl");
    		if (StringUtils.isEmpty(url)) {
    			this.getView().showTipNotification(ResManager.loadKDString("当前指标未查询到知识图谱URL地址，请前往“基础服务云>公共设置>系统参数>监管分析”维护。", "ConRiskReportFormPlugin_3",
						"fi-psa-formplugin", new Object[0]));
    		}
        	break;
        default:
        	break;
    	}
    	return url;
    }
    
}
