/*
 * Drives a modal dialog that chooses the dimension members forming a data-fetch scope. openBy
 * serializes a LoadMemberDTO into a custom parameter, and getSelectMemberDTO reads it back both
 * when the form is created and on confirm. On creation the dimension's members are loaded into a
 * searchable tree through TreeAPSearchFocus, and any previously saved scope is restored into the
 * entry. The move buttons copy tree nodes into the entry without duplicates or remove entry rows.
 * Confirming builds a DimensionFetchScope from the entry, returns it to the parent under the
 * caller's action id and closes the dialog.
 */
package kd.fi.psa.formplugin.system.datasource;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.psa.absplugin.SafeAbstractFormPlugin;
import kd.fi.psa.business.base.datasource.DatasourceServiceHelper;
import kd.fi.psa.business.base.datasource.dto.DimensionFetchScope;
import kd.fi.psa.business.base.datasource.dto.LoadMemberDTO;
import kd.fi.psa.business.base.datasource.dto.MemberScope;
import kd.fi.psa.common.base.exception.BizTipException;
import kd.fi.psa.common.base.olap.OlapServerDimMemberMetaInfo;

public class DatasourceSelectMemberDialogPlugin extends SafeAbstractFormPlugin {
    // 动态表单ID
    private static final String FORMID = "psa_bcmselectmemberdialog";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Shared helper for the member tree. It is created in initialize because registerListener, the
     * two arrow images and moveRight all use it.
     */
    private TreeAPSearchFocus treeAPSearchFocus;

    @Override
    public void initialize() {
        super.initialize();
        treeAPSearchFocus = new TreeAPSearchFocus(getView());
    }

    @Override
    public void registerListener(EventObject evt) {
        addClickListeners("btnok");
        this.addClickListeners("moveright", "moverightall", "moveleft", "moveleftall","imageup","imagedown");
       
        treeAPSearchFocus.registerListener();

    }

    @Override
    public void afterCreateNewDataSafe(EventObject e) {

        // The dialog's input exists only as the JSON custom parameter, so the view is built from
        // it once the new data is created.
        intiView(getSelectMemberDTO());
    }

 
    @Override
    public void clickSafe(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "moveright":
                moveRight(false);
                break;
            case "moverightall":
                moveRight(true);
                break;
            case "moveleft":
                moveLeft(false);
                break;
            case "moveleftall":
                moveLeft(true);
                break;
            case "btnok":
                btnOk();
                break;
            case "imageup":
            case "imagedown":
            	// The up and down images are handed to the tree helper.
            	treeAPSearchFocus.click(evt);
            default:
                break;
        }
    }

    private void intiView(LoadMemberDTO dto) {
        // 初始化方案
        Long orgViewId = dto.getOrgViewId();
        getModel().setValue("cslscheme", orgViewId);
        getModel().setValue("dimNumber", dto.getDimNumber());
        // 获取到维度成员选择树加载
        Map<String, OlapServerDimMemberMetaInfo> treedata = DatasourceServiceHelper.loadDimensionMembers(dto);
        // Tree nodes are keyed by their string id. Collectors.toMap throws IllegalStateException
        // if two members produce the same id.
        Map<String, TreeNode> nodeMap = treedata.values().stream().map(this::buildTreeNode)
                .collect(Collectors.toMap(TreeNode::getId, treeNode -> treeNode));
        treeAPSearchFocus.initTree(nodeMap);
        String scope = dto.getScope();
        // A saved scope, given as DimensionFetchScope JSON, is restored as entry rows. With no
        // scope or an empty member list the entry stays empty.
        if (StringUtils.isNotEmpty(scope)) {
            DimensionFetchScope fetchScope = (DimensionFetchScope) SerializationUtils.fromJsonString(scope, DimensionFetchScope.class);
            List<MemberScope> members = fetchScope.getMembers();
            if (members.isEmpty()) {
                return;
            }
            int index = 0;
            // All rows are created in one batch and filled between beginInit and endInit, and
            // updateView then redraws the grid once.
            getModel().beginInit();
            int[] rows = getModel().batchCreateNewEntryRow(ENTRY_ENTITY, members.size());
            for (MemberScope memberScope : members) {
                getModel().setValue("number", memberScope.getNumber(), rows[index]);
                getModel().setValue("name", memberScope.getName(), rows[index]);
                // Restored rows also carry each member's scope value, which rows added through
                // moveRight do not set.
                getModel().setValue("scope", memberScope.getScope(), rows[index]);
                getModel().setValue("id", memberScope.getId(), rows[index]);
                getModel().setValue("parent", memberScope.getParent(), rows[index]);
                index++;
            }
            getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);

        }
    }

    /**
     * 构造维度成员树节点
     */
    protected TreeNode buildTreeNode(OlapServerDimMemberMetaInfo meta) {
        TreeNode node = new TreeNode();
        // 节点id
        node.setId(String.valueOf(meta.getId()));
        // 节点父id
        node.setParentid(String.valueOf(meta.getParent()));
        // 节点文本
        node.setText(meta.getNumber() + " " + meta.getName());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("number", meta.getNumber());
        data.put("name", meta.getName());
        data.put("longnumber", meta.getLongNumber());
        data.put("id", meta.getId());
        data.put("parent", meta.getParent());
        node.setData(data);
        return node;
    }

    private void moveLeft(boolean all) {
        // "Move all left" empties the entry. The single move removes only the grid's selected rows
        // and warns when none is selected.
        if (all) {
            this.getModel().deleteEntryData(ENTRY_ENTITY);
        } else {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                		"DatasourceSelectMemberDialogPlugin_0", "fi-psa-formplugin", new Object[0]));
                return;
            }
            this.getModel().deleteEntryRows(ENTRY_ENTITY, selectRows);
        }
    }

    private void moveRight(boolean all) {
        // Passing all=true asks the helper for the nodes for "move all right" rather than only the
        // selected ones.
        List<TreeNode> selectedNodes = treeAPSearchFocus.getSelectedNodes(all);
        List<TreeNode> newselectedNodes = excludeSelected(selectedNodes);
        if (newselectedNodes.isEmpty()) {
            return;
        }
        int index = 0;
        getModel().beginInit();
        int[] rows = getModel().batchCreateNewEntryRow(ENTRY_ENTITY, newselectedNodes.size());
        for (TreeNode selectedNode : newselectedNodes) {
            Map<String, Object> data = (Map<String, Object>) selectedNode.getData();
            getModel().setValue("number", data.get("number"), rows[index]);
            getModel().setValue("name", data.get("name"), rows[index]);
            getModel().setValue("id", data.get("id"), rows[index]);
            getModel().setValue("parent", data.get("parent"), rows[index]);
            index++;
        }
        getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Removes nodes whose id is already in the entry, comparing both as strings. Example: entry
     * ids {"5","7"} and selected nodes 5 and 8 leave only 8, so moving never adds duplicates.
     */
    private List<TreeNode> excludeSelected(List<TreeNode> selectedNodes) {
        DynamicObjectCollection selected = getModel().getEntryEntity(ENTRY_ENTITY);
        Set<String> selectedIds = selected.stream().map(dynamicObject->dynamicObject.getString("id")).collect(Collectors.toSet());
        return selectedNodes.stream().filter(treeNode->!selectedIds.contains(treeNode.getId())).collect(Collectors.toList());
    }

    private void btnOk() {
        DynamicObjectCollection selected = getModel().getEntryEntity(ENTRY_ENTITY);
		String dimNumber = (String) getModel().getValue("dimNumber");
		// The Scenario dimension must have at least one member. An empty entry for it throws a
		// BizTipException, and the dialog stays open.
		if (StringUtils.equals("Scenario", dimNumber)
				&& selected.size() == 0) {
			throw new BizTipException(ResManager.loadKDString("请输入“情景”维度的取数范围。",
					"DatasourceSelectMemberDialogPlugin_1", "fi-psa-formplugin", new Object[0]));
		}
        // The scope is built from the DTO, read again from the custom parameter, together with the
        // entry rows. It is sent to the parent before the dialog closes, so the parent's close
        // callback receives it.
        DimensionFetchScope scope = DatasourceServiceHelper.buildMemberFetchScope(getSelectMemberDTO(), selected);
        getView().returnDataToParent(scope);
        getView().close();
    }

    private LoadMemberDTO getSelectMemberDTO() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String params = (String) fsp.getCustomParam("selectMemberParams");
        return (LoadMemberDTO) SerializationUtils.fromJsonString(params, LoadMemberDTO.class);
    }

    /**
     * Opens the dialog modally. The DTO goes across as JSON under "selectMemberParams", and the
     * result comes back to the given plugin's closedCallBack with actionId.
     */
    public static void openBy(AbstractFormPlugin plugin, String actionId, // 回调ID
        LoadMemberDTO dto // 参数设置信息
    ) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCaption(
        		ResManager.loadKDString("取数范围设置", "DatasourceSelectMemberDialogPlugin_2",
        		"fi-psa-formplugin", new Object[0]));
        fsp.setCustomParam("selectMemberParams", SerializationUtils.toJsonString(dto));
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);

    }
}
