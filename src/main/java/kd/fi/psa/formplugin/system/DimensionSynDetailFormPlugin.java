/*
 * Lists the detail of one dimension synchronization log, chosen by custom parameter dimlogid. The
 * log's success and failure id lists become sets, and one entry row is created per id. Each row
 * gets a number and name, looked up either from the entity numbers in fieldnumber (Basedata) or
 * from assistant data details whose group id is in fieldnumber. Successes fill the rows first with
 * status "1", then failures with status "0".
 */
package kd.fi.psa.formplugin.system;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;

public class DimensionSynDetailFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject evt) {
		try {
			setListData();
		}catch(Exception e) {
			// A missing log or a non-numeric success or group id ends up here.
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	private void setListData() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object dimlogid = formShowParameter.getCustomParam("dimlogid");

		QFilter filter0 = new QFilter("id", "=", dimlogid);
		DynamicObject synlog = QueryServiceHelper.queryOne("psa_dim_vector_synlog", "billfail_tag, billsuccess_tag, fieldnumber,fieldtype", filter0.toArray());
		String billfail_tag = synlog.getString("billfail_tag");
		String billsuccess_tag = synlog.getString("billsuccess_tag");
		String fieldnumber = synlog.getString("fieldnumber"); 
		String fieldtype = synlog.getString("fieldtype");
		// Without fieldnumber nothing can be looked up, so the entry is left as it was; the entry
		// is cleared only after this check.
		if(StringUtils.isEmpty(fieldnumber)) {
			return;
		}
		String[] fields = fieldnumber.split(",");
		
		//设置值
		this.getModel().deleteEntryData("entryentity");
		// Failure ids are parsed leniently: empty and non-numeric pieces are skipped, and
		// duplicates collapse. For example, "101,,x,102" yields {101, 102}.
		Set<Long> fails = new HashSet<>(8);
		if(StringUtils.isNotEmpty(billfail_tag)){
			String[] split = billfail_tag.split(",");
			for (String idstr : split) {
				if(!StringUtils.isEmpty(idstr)) {
					try {
						fails.add(Long.parseLong(idstr));
					}catch(Exception e) {
					}
				}
			}
		}
		Set<Long> successs = new HashSet<>(8);
		if(StringUtils.isNotEmpty(billsuccess_tag)){
			String[] split = billsuccess_tag.split(",");
			for (String idstr : split) {
				if(!StringUtils.isEmpty(idstr)) {
					// Success ids are parsed strictly: a non-numeric piece throws and aborts the
					// whole load.
					successs.add(Long.parseLong(idstr));
				}
			}
		}
		
		// Rows are pre-created for every distinct id. index walks them in order, successes first,
		// so a row's position does not show which field it came from.
		int size = fails.size() + successs.size();
		if(size <= 0) {
			return;
		}
		this.getModel().batchCreateNewEntryRow("entryentity", size);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		int index = 0;
		//设置成功数据
		if(successs.size()>0) {
			// For Basedata, each non-empty entry in fieldnumber is an entity number queried by id.
			if("Basedata".equals(fieldtype)) {
				for (String field : fields) {
					if(!StringUtils.isEmpty(field)) {
						QFilter filter = new QFilter("id", "in", successs);
						DynamicObjectCollection query = QueryServiceHelper.query(field, "id, name, number", filter.toArray());
						for (DynamicObject dy : query) {
							DynamicObject dynamicObject = entryEntity.get(index);
							dynamicObject.set("synnumber", dy.getString("number"));
							dynamicObject.set("synname", dy.getString("name"));
							dynamicObject.set("synstatus", "1");
							index++;
						}
					}
				}
			}else {
				// Otherwise fieldnumber holds group ids, each of which must parse as a long, and
				// details must match on both id and group.
				Set<Long> groups = new HashSet<>(8);
				for (String num : fields) {
					groups.add(Long.parseLong(num));
				}
				QFilter qFilter = new QFilter("id", "in", successs);
				qFilter.and("group", "in", groups);
				DynamicObjectCollection bos_assistantdata_detail = QueryServiceHelper.query("bos_assistantdata_detail",
						"id,name,number", qFilter.toArray());
				for (DynamicObject dy : bos_assistantdata_detail) {
					DynamicObject dynamicObject = entryEntity.get(index);
					dynamicObject.set("synnumber", dy.getString("number"));
					dynamicObject.set("synname", dy.getString("name"));
					dynamicObject.set("synstatus", "1");
					index++;
				}
			}
		}
		if(fails.size()>0) {
			if("Basedata".equals(fieldtype)) {
				for (String field : fields) {
					if(!StringUtils.isEmpty(field)) {
						QFilter filter = new QFilter("id", "in", fails);
						DynamicObjectCollection query = QueryServiceHelper.query(field, "id, name, number", filter.toArray());
						for (DynamicObject dy : query) {
							DynamicObject dynamicObject = entryEntity.get(index);
							dynamicObject.set("synnumber", dy.getString("number"));
							dynamicObject.set("synname", dy.getString("name"));
							dynamicObject.set("synstatus", "0");
							index++;
						}
					}
				}
			}else {
				Set<Long> groups = new HashSet<>(8);
				for (String num : fields) {
					groups.add(Long.parseLong(num));
				}
				QFilter qFilter = new QFilter("id", "in", fails);
				qFilter.and("group", "in", groups);
				DynamicObjectCollection bos_assistantdata_detail = QueryServiceHelper.query("bos_assistantdata_detail",
						"id,name,number", qFilter.toArray());
				for (DynamicObject dy : bos_assistantdata_detail) {
					DynamicObject dynamicObject = entryEntity.get(index);
					dynamicObject.set("synnumber", dy.getString("number"));
					dynamicObject.set("synname", dy.getString("name"));
					dynamicObject.set("synstatus", "0");
					index++;
				}
			}
		}
		
		// The view is redrawn once, after every row is set.
		this.getView().updateView("entryentity");
	}
	
	
}
