/*
 * Drives a modal multi-select popup for the members of one OLAP dimension, plus the static openF7
 * entry points a caller form uses to open it. openF7 validates the request, fetches dimension
 * metadata through a page cache on the caller, and passes several custom parameters: the
 * serialized request, its concrete class name, the dimension name, the source code and the
 * preselected ids. On bind, the popup rebuilds the request and loads all members. It writes a
 * synthetic root row followed by one row per member into the tree grid, then preselects the
 * initial ids. Listeners keep the grid selection and the right-hand selected list in step, and OK
 * returns the chosen non-root rows to the caller as JSON.
 */
package kd.fi.psa.formplugin.system.datasource;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.util.StringUtils;
import kd.fi.psa.common.FAFF7Return;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.olap.OlapServerDimMemberMetaInfo;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;
import kd.fi.psa.common.base.olap.driver.OlapRequestParam;
import kd.fi.psa.common.base.olap.driver.RequestFactoryBuilder;
import kd.fi.psa.util.EntryUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 多成员选择
 */
public class DimMemberSelectFormPlugin extends AbstractFormPlugin {

    public static String MODULE_ID = "MODULEID";
    public static String DIMENSION_NAME = "DIMENSION_NAME";
    public static String INIT_MEMBER_IDS = "INIT_MEMBER_IDS";

    private static final String F7SELECTEDLISTAP = "f7selectedlistap";
    private static final String MENBERF7VIEW_TREEID = "treeentryentity";
    /**
     * Page-cache key for the JSON list of loaded members, with the dimension's own member already
     * removed; initView writes it.
     */
    private static final String MEMBERLIST = "PAMultipleMemberF7BasePlugin_MEMBERLIST_CACHE";
    /**
     * Page-cache keys for the root row's id, name and number; initView writes them and
     * setMemberTree reads them back when filling row 0.
     */
    private static final String MEMBER_ROOT_ID = "memberRootId";
    private static final String MEMBER_ROOT_NAME = "memberRootName";
    private static final String MEMBER_ROOT_NUMBER = "memberRootNumber";
    private static final String OLAP_REQUEST_PARAM = "OLAP_REQUEST_PARAM";
    /**
     * Custom-parameter key for the concrete OlapRequestParam class name, needed because the
     * request travels as plain JSON and initView must know which class to rebuild.
     */
    private static String OLAP_REQUEST_PARAM_ClASS = "OLAP_REQUEST_PARAM_CLASS";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterBindData(final EventObject e) {
        // initView reads the custom parameters that openF7 sets, so this form has to be opened
        // through openF7.
        initView();
    }

    @Override
    public void initialize() {
        super.initialize();
        final EntryGrid entryGrid = getControl(MENBERF7VIEW_TREEID);
        final F7SelectedList f7selectedlistap = getControl(F7SELECTEDLISTAP);
        // Keeps the right-hand selected list in step with the grid: every selected non-root row
        // becomes an item whose value is the row's seq and whose text is its name.
        entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
            @Override
            public void selectRowsChange(SelectRowsEvent evt) {
                final List<Integer> newRows = evt.getNewRows();
                F7SelectedList f7selectedlistap = getControl(F7SELECTEDLISTAP);
                // Row 0 is the synthetic dimension root, so it is filtered out; for example,
                // selecting rows 0, 2 and 5 yields items for rows 2 and 5 only.
                List<ValueTextItem> collect = newRows.stream().filter(p -> p != 0).map(
                        newRow -> {
                            return getModel().getEntryRowEntity(MENBERF7VIEW_TREEID, newRow);
                        }
                ).map(entryRowEntity -> {
                    return new ValueTextItem(String.valueOf(entryRowEntity.getInt("seq")), entryRowEntity.getString("name"));
                }).collect(Collectors.toList());
                // When only the root is selected, or nothing is, the selected list is emptied.
                f7selectedlistap.removeAllItems();
                if (collect.size() > 0) {
                    f7selectedlistap.addItems(collect);
                }
            }
        });
        // 添加右侧 可选维度点叉之后，在树中取消选择此项；
        f7selectedlistap.addF7SelectedListRemoveListener(removeEvent -> {
            // The item value is the seq set by the listener above, and the code treats it as the
            // grid row index plus one, so removing item "4" drops row 3 from the grid selection
            // while the focus row stays where it was.
            int seq = Integer.parseInt((String) removeEvent.getParam());
            int[] selectRows = entryGrid.getSelectRows();
            int[] ints = ArrayUtils.removeElements(selectRows, new int[]{seq - 1});
            int focusRow = entryGrid.getEntryState().getFocusRow();
            entryGrid.selectRows(ints, focusRow);
        });
        // 添加右侧 全部移除之后，在树中取消所有选择；
        f7selectedlistap.addF7SelectedListRemoveAllListener(event -> {
            // Clearing the grid's entry state drops every row selection, so the tree matches the
            // emptied list.
            entryGrid.clearEntryState();
        });
    }

    /**
     * Rebuilds the request, loads the dimension's members and fills the tree; if nothing is
     * loaded, or only the dimension's own member, the grid is left with no rows.
     */
    private void initView() {
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        IPageCache pageCache = getPageCache();
        String olapRequestParamClass = (String) fsp.getCustomParam(OLAP_REQUEST_PARAM_ClASS);
        OlapRequestParam olapRequestParam; // 查询成员数据所有的条件参数
        try {
            // The request is deserialized into the class named by openF7, so the fields of that
            // class survive the round trip; an unknown class name stops the form with a business
            // error.
            olapRequestParam = (OlapRequestParam) JSON.parseObject((String) fsp.getCustomParam(OLAP_REQUEST_PARAM), Class.forName(olapRequestParamClass));
        } catch (ClassNotFoundException e) {
            throw new KDBizException(ResManager.loadKDString("请求成员数据时参数不正确，请联系管理员。", "FAFMemberSelect_0", "fi-psa-formplugin", new Object[0]));
        }
        String dimensionName = (String) fsp.getCustomParam(DIMENSION_NAME);
        // Preselected ids arrive as strings, which matches the String.valueOf comparison in
        // setMemberTree; openF7 always sets this parameter, possibly to an empty set.
        Set<String> ids = new HashSet<>((Collection<? extends String>) fsp.getCustomParam(INIT_MEMBER_IDS));
        Map<String, OlapServerDimMemberMetaInfo> treeValue = loadDimensionMembers(olapRequestParam);    // 该维度的所有成员
        if (treeValue.size() == 0) { // 没有数据不渲染初始界面的数据
            cleanTree();
            return;
        }
        OlapServerDimMemberMetaInfo root = treeValue.get(olapRequestParam.getDimNumber());
        // 去除维度自身的成员作为根节点
        List<OlapServerDimMemberMetaInfo> olapServerDimMemberMetaInfoList = treeValue.values().stream().filter(p -> !p.getLongNumber().equals(olapRequestParam.getDimNumber())).collect(Collectors.toList());
        if (olapServerDimMemberMetaInfoList.size() == 0) { // 没有数据不渲染初始界面的数据
            cleanTree();
            return;
        }

        // The root row takes its values from the dimension's own member when one was returned.
        // Otherwise the root id is the parent of the first member if that member is at level 2, or
        // else the marker "noParentId". In that case the number and name come from the request and
        // the dimension name.
        if (root != null) {
            pageCache.put(MEMBER_ROOT_ID, root.getId().toString());
            pageCache.put(MEMBER_ROOT_NUMBER, root.getNumber());
            pageCache.put(MEMBER_ROOT_NAME, root.getName());
        } else {
            OlapServerDimMemberMetaInfo olapServerDimMemberMetaInfo = olapServerDimMemberMetaInfoList.get(0);
            if (olapServerDimMemberMetaInfo.getLevel() == 2) {
                pageCache.put(MEMBER_ROOT_ID, olapServerDimMemberMetaInfo.getParent().toString());
            } else {
                pageCache.put(MEMBER_ROOT_ID, "noParentId");
            }
            pageCache.put(MEMBER_ROOT_NUMBER, olapRequestParam.getDimNumber());
            pageCache.put(MEMBER_ROOT_NAME, dimensionName);
        }
        // 保存成员
        pageCache.put(MEMBERLIST, SerializationUtils.toJsonString(olapServerDimMemberMetaInfoList));
        // 渲染界面
        setMemberTree(olapServerDimMemberMetaInfoList, ids);
    }

    /**
     * Row 0 is the root and member i goes to row ints[i + 1], so the grid holds size + 1 rows; for
     * example, 3 members give rows 0 to 3. Preselection records i + 1 as the row index, which
     * matches the rows created on the entry at these positions.
     */
    private void setMemberTree(List<OlapServerDimMemberMetaInfo> olapServerDimMemberMetaInfoList, Set<String> ids) {
        int size = olapServerDimMemberMetaInfoList.size();
        if (size > 0) {
            int[] ints = this.getModel().batchCreateNewEntryRow(MENBERF7VIEW_TREEID, size + 1);
            // Row values are written between beginInit and endInit, and the grid is then refreshed
            // once with updateView.
            this.getModel().beginInit();
            // 维度根节点
            DynamicObject root = this.getModel().getEntryRowEntity(MENBERF7VIEW_TREEID, 0);
            root.set("number", getPageCache().get(MEMBER_ROOT_NUMBER));
            root.set("name", getPageCache().get(MEMBER_ROOT_NAME));
            // An empty pid marks the root row, which click relies on to leave it out of the
            // result.
            root.set("pid", "");
            root.set("id", getPageCache().get(MEMBER_ROOT_ID));
            // 子节点
            List<Integer> res = new ArrayList<>(ids.size());
            List<ValueTextItem> valueTextItems = new ArrayList<>(ids.size());
            for (int i = 0; i < olapServerDimMemberMetaInfoList.size(); i++) {
                OlapServerDimMemberMetaInfo olapServerDimMemberMetaInfo = olapServerDimMemberMetaInfoList.get(i);
                DynamicObject mem = this.getModel().getEntryRowEntity(MENBERF7VIEW_TREEID, ints[i + 1]);
                mem.set("number", olapServerDimMemberMetaInfo.getNumber());
                mem.set("name", olapServerDimMemberMetaInfo.getName());
                mem.set("aggoprt", olapServerDimMemberMetaInfo.getAggoprt());
                mem.set("storagetype", olapServerDimMemberMetaInfo.getStorageType());
                mem.set("pid", olapServerDimMemberMetaInfo.getParent());
                mem.set("id", olapServerDimMemberMetaInfo.getId());
                // Ids are compared as strings because INIT_MEMBER_IDS carries strings.
                if (ids.contains(String.valueOf(olapServerDimMemberMetaInfo.getId()))) {
                    res.add(i + 1);
                    // Preselected items use seq as their value, the same form the grid listener
                    // produces, so the remove listener can map them back to rows.
                    valueTextItems.add(new ValueTextItem(String.valueOf(mem.getInt("seq")), olapServerDimMemberMetaInfo.getName()));
                }
            }
            this.getModel().endInit();
            this.getView().updateView(MENBERF7VIEW_TREEID);
            if (res.size() > 0) {
                EntryGrid entryGrid = getControl(MENBERF7VIEW_TREEID);
                int[] ints1 = res.stream().mapToInt(Integer::intValue).toArray();
                // The first preselected row receives the focus.
                entryGrid.selectRows(ints1, ints1[0]);
                final F7SelectedList f7selectedlistap = getControl(F7SELECTEDLISTAP);
                f7selectedlistap.addItems(valueTextItems);
            }
        }
    }

    private void cleanTree() {
        this.getModel().deleteEntryData(MENBERF7VIEW_TREEID);
    }

    private Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(OlapRequestParam olapRequestParam) {
        // The systemimport parameter set by openF7 chooses the service source, and the lambda
        // hands the already rebuilt request to the builder unchanged.
        String systemImport = (String) this.getView().getFormShowParameter().getCustomParam(("systemimport"));
        OlapFromServiceEnum typeEnum = OlapFromServiceEnum.getEnum(systemImport);
        return RequestFactoryBuilder.getAllMemberOfDim(typeEnum, param -> olapRequestParam);
    }

    public static void openF7(AbstractFormPlugin that, OlapFromServiceEnum typeEnum, String title, OlapRequestParam olapRequestParam,
                              String closeCallBackName) {
        // Overload with no preselected members.
        openF7(that, typeEnum, title, olapRequestParam, closeCallBackName, null);
    }

    private static OlapServerDimemsionMetaInfo getOlapServerDimemsionMetaInfo(AbstractFormPlugin that, String systemImport,
                                                                               OlapRequestParam param) {
        // Dimension metadata is cached as JSON in the caller's page cache under a key built from
        // the module id and the dimension number. Repeated openings for the same dimension
        // therefore skip the service request; for example, module M1 and dimension D1 use the key
        // olapServerDimemsionMetaInfo_M1D1.
        String olapServerDimemsionMetaInfoCache =
                "olapServerDimemsionMetaInfo" + "_" + param.getModuleId() + param.getDimNumber();
        String olapServerDimemsionMetaInfoString = that.getView().getPageCache().get(olapServerDimemsionMetaInfoCache);
        OlapServerDimemsionMetaInfo dimMeta;
        if (olapServerDimemsionMetaInfoString == null) {
            OlapFromServiceEnum typeEnum = OlapFromServiceEnum.getEnum(systemImport);
            dimMeta = RequestFactoryBuilder.getDimensioin(typeEnum, par -> param);
            that.getView().getPageCache().put(olapServerDimemsionMetaInfoCache, SerializationUtils.toJsonString(dimMeta));
        } else {
            dimMeta = SerializationUtils.fromJsonString(olapServerDimemsionMetaInfoString, OlapServerDimemsionMetaInfo.class);
        }
        return dimMeta;
    }

    public static void openF7(AbstractFormPlugin that, OlapFromServiceEnum typeEnum, String title,
                              @NotNull OlapRequestParam param, String closeCallBackName,
                              Set<Long> initIds) {
        // check runs first, so the cache key and the metadata request never see a null module id
        // or dimension number.
        check(param);

        //根据维度编码获取该维度的信息
        OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo = getOlapServerDimemsionMetaInfo(that, typeEnum.getCode(), param);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("psa_memberselectf7");
        // The caller's request object is changed here, gaining the dimension's entity name and id
        // before it is serialized, so the popup's member query carries them.
        param.setDimensionEntityName(olapServerDimemsionMetaInfo.getDimEntityName());
        param.setDimId(olapServerDimemsionMetaInfo.getId());
        formShowParameter.setCustomParam(OLAP_REQUEST_PARAM_ClASS, param.getClass().getName());
        formShowParameter.setCustomParam(OLAP_REQUEST_PARAM, JSON.toJSONString(param));
        formShowParameter.setCustomParam(DIMENSION_NAME, olapServerDimemsionMetaInfo.getName());
        formShowParameter.setCustomParam("systemimport", typeEnum.getCode());
        // Ids are sent as strings, and null becomes an empty set, so initView can always build its
        // HashSet.
        Set<String> initIdstrs = initIds == null ? Collections.emptySet() : initIds.stream().map(Object::toString).collect(Collectors.toSet());
        formShowParameter.setCustomParam(INIT_MEMBER_IDS, initIdstrs);
        if (title != null) {
            formShowParameter.setCaption(String.format(ResManager.loadKDString("成员选择 - %s", "FAFMemberSelect_1", "fi-psa-formplugin", new Object[0]), title));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caller receives the JSON result in its callback named closeCallBackName.
        CloseCallBack closeCallBack = new CloseCallBack(that, closeCallBackName);
        formShowParameter.setCloseCallBack(closeCallBack);
        that.getView().showForm(formShowParameter);
    }

    private static void check(OlapRequestParam param) {
        // Only the module id and the dimension number are required; no other request field is
        // validated here.
        if (param.getModuleId() == null || param.getDimNumber() == null) {
            throw new KDBizException(ResManager.loadKDString("请求成员数据时参数不正确，请联系管理员。", "FAFMemberSelect_0", "fi-psa-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // OK collects the selected rows, skipping any row whose pid is empty (the root row) or
        // "0".
        if ("btnok".equals(key)) {
            List<FAFF7Return> returnResult = new ArrayList<>(16);
            EntryUtil.selectToDo(this, "treeentryentity", (dynamicObject) -> {
                String pid = dynamicObject.getString("pid");
                if (StringUtils.isNotEmpty(pid) && !"0".equals(pid)) {
                    String id = dynamicObject.getString("id");
                    // The id cell is parsed as a long, and each kept row becomes a result carrying
                    // its id, name and number.
                    returnResult.add(new FAFF7Return(Long.parseLong(id), dynamicObject.getString("name"), dynamicObject.getString("number")));
                }
            });
            IFormView view = this.getView();
            if (returnResult.isEmpty()) {
                // With no member selected, the form stays open and shows a tip.
                view.showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "FAFMemberSelect_2", "fi-psa-formplugin", new Object[0]));
            } else {
                // The result reaches the parent as a JSON array string rather than as objects.
                view.returnDataToParent(JSON.toJSONString(returnResult));
                view.close();
            }
        }
    }
}
