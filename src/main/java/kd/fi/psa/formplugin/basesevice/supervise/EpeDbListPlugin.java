/*
 * Lists psa_epe_db records and seeds two common filters from the parent view's page cache. The
 * release-year filter offers the distinct years in the table, newest first. It defaults to the
 * cached year, or else to the newest one. The enterprise-scale filter defaults to the cached
 * value, or else to "A". After binding, the selection checkbox column is hidden when the parent
 * cached a hideSelectBox flag, and double-clicking a row is cancelled.
 */
package kd.fi.psa.formplugin.basesevice.supervise;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class EpeDbListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The parent view is used without a null check, so this list must be opened from another
        // view whose page cache may hold releaseYear, enterpriseScale and hideSelectBox.
        IFormView parentView = getView().getParentView();
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            // Matched by prefix, so any field whose name begins with releaseyear also gets these
            // options.
            if (commonFilter.getFieldName().startsWith("releaseyear")) {
                // Reads every releaseyear value with no filter. Distinct collapses duplicates and
                // the descending sort puts the largest year first, so items.get(0) below is the
                // newest year.
                DataSet epesYearQuery = QueryServiceHelper.queryDataSet("epesYear",
                        "psa_epe_db", "releaseyear", new QFilter[]{}, "");
                DataSet epesYear = epesYearQuery.distinct().orderBy(new String[]{"releaseyear DESC"});
                List<ComboItem> items = new ArrayList<>(32);

                String releaseYear =  parentView.getPageCache().get("releaseYear");

                // When the table is empty, items stays empty and releaseYear keeps the cached
                // value. If that value is empty too, no default is set.
                if (epesYear.hasNext()) {

                    for (Row row : epesYear) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(row.getString("releaseyear")));
                        item.setValue(row.getString("releaseyear"));
                        items.add(item);
                    }

                    // The newest year is used only when the parent cached no year. A cached year
                    // is applied even if it is not among the items.
                    if(StringUtils.isEmpty(releaseYear)){
                        releaseYear = items.get(0).getValue();
                    }

                }
                epesYear.close();
                epesYearQuery.close();

                commonFilter.setComboItems(items);
                if(StringUtils.isNotEmpty(releaseYear)){
                    commonFilter.setDefaultValue(releaseYear);
                }

            }

            if(commonFilter.getFieldName().startsWith("enterprisescale")){
                String enterpriseScale = parentView.getPageCache().get("enterpriseScale");
                // Falls back to the combo value "A" when the parent has cached no scale.
                if(StringUtils.isEmpty(enterpriseScale)){
                    enterpriseScale = "A";
                }

                commonFilter.setDefaultValue(enterpriseScale);
            }
        }
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = getView().getParentView();
        String hideSelectBox = parentView.getPageCache().get("hideSelectBox");
        // Any non-empty value hides the checkbox; the content itself is not examined.
        if(!StringUtils.isEmpty(hideSelectBox)){
            // The client action payload is the control key followed by a property map. Setting
            // selcheckbox to false removes the row-selection checkbox from gridview.
            Map<String, Object> map = new HashMap<>(1);
            map.put("selcheckbox", false);
            List<Object> list = new ArrayList<>();
            list.add("gridview");
            list.add(map);
            IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("updateControlMetadata", list);
        }

    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // Cancelling after the superclass has run stops the platform's default double-click
        // handling.
        evt.setCancel(true);
    }
}
