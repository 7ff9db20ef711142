/*
 * Backs the psa_fasindex edit form, where a measure is created, copied or edited as either an
 * elementary or a composite category. Lifecycle events drive it. initialize registers two custom
 * large-text controls whose detail buttons open the condition and formula dialogs, and
 * registerListener hooks the F7 lookups and click handlers. afterCreateNewData and afterBindData
 * then seed defaults, set required flags and apply locks. Dialog results return through
 * closedCallBack, keyed by action id, and are written into the model. The page cache carries
 * category, system and group from a successful Save into the next new record, and holds an
 * isRefrenced marker after locking. Import hooks narrow base-data matches to the row's analysis
 * system and create missing groups.
 */
package kd.fi.psa.formplugin.system.index;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.business.base.fas.FAFFormulaCalculationDataHelper;
import kd.fi.psa.common.base.bservice.ConditionViewParam;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.ChangeDataDTO;
import kd.fi.psa.common.base.dto.TagTextFiledData;
import kd.fi.psa.common.base.fas.FAFIndexConstants;
import kd.fi.psa.common.base.fas.dto.FAFFormulaResultDTO;
import kd.fi.psa.common.base.fas.enums.FAFIndexAggregateEnum;
import kd.fi.psa.common.base.fas.enums.FAFIndexCategoryEnum;
import kd.fi.psa.common.base.fas.enums.FAFIndexUnitEnum;
import kd.fi.psa.formplugin.bservice.conf.ModelConditionEdit;
import kd.fi.psa.formplugin.bservice.conf.ModelFormulaEdit;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;

/**
 * 度量设置>指标管理>度量新增/复制/修改(psa_fasindex)
 */
public class IndexEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Used only by queryImportBasedata, which logs a failure before rethrowing it.
	 */
	private static final Log logger = LogFactory.getLog(IndexEdit.class);
	/**
	 * Entity key passed to the reference checks in lockCtrls and to nothing else.
	 */
	private static final String FORMID = "psa_fasindex";
	private static final String F_GROUP = "group";
	private static final String F_IS_SYSTEM = "issystem";
	//分类
	private static final String F_CATEGORY = "category";
	private static final String F_SYSTEM = "system";
	private static final String F_MODEL = "model";
	private static final String F_AGGREGATE = "aggregate";
	/**
	 * 维度
	 */
	private static final String F_AGGDIMENSION = "aggdimension";
	private static final String F_AGGMEASURE = "aggmeasure";

	private static final String F_FORMULA = "formula";
	private static final String F_INDEXFORMULA = "indexformula";
	private static final String F_INDEXFORMULADESC = "indexformuladesc";
	private static final String F_INDEXFORMULAARGS = "indexformulaargs";

	private static final String F_UNITCATEGORY = "unitcategory";
	private static final String F_UNITBASEDATA = "unitbasedata";
	private static final String F_UNIT = "unit";
	private static final String F_DIMENSIONCONDITION = "dimensioncondition";


	/**
	 * 由于有引用关系，会锁住这些控件
	 */
	private static final String[] refrencedLockCtrl = { "number", "system", "modeltype", "model" };

	@Override
	public void initialize() {
		super.initialize();
		// Registering these keys makes the platform ask onGetControl for them, and that is where
		// the custom LargeTextEdit instances with detail-click handlers are supplied. Without this
		// step the detail buttons would not reach the dialog methods.
		this.getView().addCustomControls(new String[] { "dimensioncondition", "formula" });
	}

	/**
	 * 实时显示的大文本，使用自定义控件，以支持点击触发或动态显示文本。
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		// Each branch builds an anonymous LargeTextEdit bound to this plugin's model and view, so
		// detailClick can call a plugin method. The key given to setKey must equal the registered
		// key.
		if ("dimensioncondition".equals(key)) {
			// 自定义条件设置控件
			LargeTextEdit control = new LargeTextEdit() {
				// 点击LargeTextEdit控件的图标按钮时触发
				@Override
				public void detailClick(Map<String, Object> args) {
					jumpToQFilterSettingDialog();
				}
			};
			// The model and view must be attached before the control is handed back, or
			// detailClick has nothing to read from.
			control.setKey(F_DIMENSIONCONDITION);
			control.setModel(this.getModel());
			control.setView(this.getView());
			e.setControl(control);
		} else if ("formula".equals(key)) {
			// 自定义公式设置控件
			LargeTextEdit control = new LargeTextEdit() {
				// 点击LargeTextEdit控件的图标按钮时触发
				@Override
				public void detailClick(Map<String, Object> args) {
					jumpToFormulaCaculation();
				}
			};
			control.setKey(F_FORMULA);
			control.setModel(this.getModel());
			control.setView(this.getView());
			e.setControl(control);
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
	}

	@Override
	public void registerListener(EventObject evt) {

		((BasedataEdit) getControl(F_MODEL)).addBeforeF7SelectListener(this);
		((BasedataEdit) getControl(F_AGGDIMENSION)).addBeforeF7SelectListener(this);
		((BasedataEdit) getControl(F_AGGMEASURE)).addBeforeF7SelectListener(this);
		((BasedataEdit) getControl(F_INDEXFORMULAARGS)).addBeforeF7SelectListener(this);
		this.addClickListeners("aggregateformuladesc", "qingindexnumber");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {

		String name = event.getProperty().getName();
		// The data model lookup is limited to models of the chosen analysis system. If no system
		// is chosen, getFsystem shows a tip and the lookup is cancelled.
		if (name.equals(F_MODEL)) {
			// 数据模型的控制逻辑
			DynamicObject dy = getFsystem();
			if (dy == null) {
				event.setCancel(true);
				return;
			}

			QFilter allModelQFilter = ModelBusinessServiceHelper.getAllModelQFilter(dy.getPkValue());

			event.getCustomQFilters().add(allModelQFilter);
		} else if (name.equals(F_AGGMEASURE)) {
			// getIndexSourceModel returns null after showing the factory's error message. The
			// lookup is then cancelled instead of listing unfiltered measures.
			IndexSourceModel indexSourceModel = getIndexSourceModel();
			if (indexSourceModel == null) {
				event.setCancel(true);
				return;
			}

			event.getCustomQFilters().add(new QFilter("id", "in", indexSourceModel.getMeasurePkIds()));
		} else if (name.equals(F_INDEXFORMULAARGS)) {
			// 公式参数的控制逻辑
			DynamicObject dy = getFsystem();
			if (dy == null) {
				event.setCancel(true);
				return;
			}
			// Formula arguments are limited to the same analysis system, and the current record's
			// own id is excluded so a measure cannot list itself as an argument.
			List<QFilter> customQFilters = event.getCustomQFilters();
			customQFilters.add(new QFilter("system", "=", dy.getPkValue()));

			// 不允许引用自己
			customQFilters.add(new QFilter("id", "!=", getModel().getDataEntity().getPkValue()));
		} else if (name.equals(F_AGGDIMENSION)) {
			IndexSourceModel indexSourceModel = getIndexSourceModel();
			if (indexSourceModel == null) {
				event.setCancel(true);
				return;
			}

			// Dimensions are limited to the primary keys exposed by the source model built from
			// the current data.
			event.getCustomQFilters().add(new QFilter("id", "in", indexSourceModel.getDimensionPkIds()));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The condition text starts empty. Its JSON companion field is only written by the
		// condition dialog or cleared by updateBymodel.
		this.getModel().setValue("dimensioncondition", "");

		// 设置分类
		String category = getCategoryParams();
		// Only an explicit composite code selects composite, and that choice also clears the
		// aggregate fields. Any other value, including null when neither the page cache nor the
		// show parameter supplies one, falls back to elementary.
		if (FAFIndexCategoryEnum.COMPOSITE.getCode().equals(category)) {
			getModel().setValue(F_CATEGORY, FAFIndexCategoryEnum.COMPOSITE.getCode());
			// 清空聚合方式的值
			getModel().setValue(F_AGGREGATE, null);
			getModel().setValue("aggregateobject", null);
		} else {
			getModel().setValue(F_CATEGORY, FAFIndexCategoryEnum.ELEMENTARY.getCode());
		}
		// 设置度量组
		setGroupParams();
		// 设置分析体系
		setSystemParams();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A KDBizException from any step skips the remaining steps and is shown as a notification.
		// lockCtrls runs first so locks apply even if formula translation fails later.
		try {
			lockCtrls();
			syncSetBindValue();
			fillFormulaText();
			// 根据分类更新新增度量字段是否必录
			updateCtrlMustInputByCategory();
			// 根据单位类型更新度量字段是否必录
			updateCtrlMustInputByUnitCategory();

			adjustControlTitle();

		} catch (KDBizException ex) {
			this.getView().showErrorNotification(ex.getMessage());
		}
	}

	private void adjustControlTitle() {
		// Category "1" titles the panel for formula settings and "0" titles it for measure
		// settings. Any other value leaves the panel title unchanged.
		if("1".equals(this.getModel().getValue(F_CATEGORY))) {
			FAFViewUitl.updateName(this.getView(), "flexpanelap", ResManager.loadKDString("公式设置", "FAFIndexEdit_0", "fi-psa-formplugin", new Object[0]));
		}else if("0".equals(this.getModel().getValue(F_CATEGORY))) {
			FAFViewUitl.updateName(this.getView(), "flexpanelap", ResManager.loadKDString("度量设置", "FAFIndexEdit_1", "fi-psa-formplugin", new Object[0]));
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {

		// The cast runs for every operation. The type checks below read args.getSource() directly.
		FormOperate formOperate = (FormOperate) args.getSource();
		OperationResult operationResult = args.getOperationResult();
		// After a successful Save, the category, system id and group id go into the page cache.
		// The next afterCreateNewData reads them through getCategoryParams, setSystemParams and
		// setGroupParams, and each of those removes its entry, so the values seed exactly one new
		// record.
		if (args.getSource() instanceof Save && operationResult.isSuccess()) {
			this.lockCtrls();
			// 把分类和分析体系、度量组的值存起来，用于后面根据指标的分类，定位它的分析体系和度量组。
			String category = (String) getModel().getValue(F_CATEGORY);
			getPageCache().put("index_category", category);

			String systemid = String.valueOf(getModel().getValue("system_id"));
			getPageCache().put("systemid", systemid);

			String group = String.valueOf(getModel().getValue("group_id"));
			getPageCache().put("groupid", group);
		}

		// A successful save-and-new clears the reference lock and its cache marker so the fresh
		// record's fields are editable.
		if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
			this.unlockCtrls();
		}

		if ("trialcalculate".equals(formOperate.getOperateKey()) && args.getOperationResult().isSuccess()) {
			// 进行试算
			Object pkValue = getModel().getDataEntity().getPkValue();
			// Trial calculation needs a persisted record. A null or 0L primary key means the
			// record has not been saved, so only a tip is shown.
			if (pkValue == null || pkValue.equals(0L)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先完成保存操作。", "FAFIndexEdit_2", "fi-psa-formplugin", new Object[0]));
				return;
			}

			// Opens the trial report with the record's key, the creation org id as a string and
			// the trial action id.
			IndexTestRptPlugin.openBy(this, pkValue, this.getCreateOrg(), "ac_trialcalculate");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// The DTO wraps the event so each case can read the new value without casting the raw
		// args.
		ChangeDataDTO dto = new ChangeDataDTO(e);
		IDataModel model = getModel();
		switch (propName) {
		case F_CATEGORY:
			// 根据分类更新新增度量字段是否必录
			updateCtrlMustInputByCategory();
			break;

		case F_AGGREGATE:
		case "aggregateobject":
			updateCtrlMustInputByAggregate();
			break;
		case F_SYSTEM:
			//分析体系变更，则清除以下字段：数据模型、公式、指标计算公式
			model.setValue(F_MODEL, null);
			model.setValue(F_FORMULA, null);
			model.setValue(F_INDEXFORMULA, null);
			break;
		case "modeltype":
			//数据模型类型变更，则清除以下字段：数据模型。
			this.getModel().setValue(F_MODEL, null);
			updateCtrlMustInputByModelType();
			break;
		case "model":
			//数据模型切换时，则清除以下字段：基础度量、维度、附加条件、数据模型取值公式。
			updateBymodel();
			break;
		case "formula":
			// 公式被清空时的处理事件
			if (StringUtils.isBlank(dto.getNewValue())) {
				changeValueByClearFormula((String) dto.getNewValue());
			}
			break;
		case "aggregateformuladesc":
			//取值公式被清空时的处理事件
			if (StringUtils.isBlank((String) dto.getNewValue())) {
				//内部取值公式的标签置空
				getModel().setValue("aggregateformula_tag", null);
			}
			break;
		case "indexformula":
			// 指标公式发生变更时的处理事件，清空指标明细公式、参数。
			changeValueByChangeIndexFormula();
			break;
		case "unitcategory":
			// 单位类型发生变更时的处理事件
			changeValueByUnitCategory((String) dto.getNewValue());
			// 更新单位是否必录
			updateCtrlMustInputByUnitCategory();
			break;
		case "qingindexnumber":
			// A blank display value also clears qingindexnumberv, so no code remains without its
			// name.
			if (StringUtils.isBlank(dto.getNewValue())) {
				getModel().setValue("qingindexnumberv", null);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		try {
			// Any exception from the dialog openers is caught below and shown through
			// ViewHelper.showTip instead of propagating.
			Control ctl = (Control) evt.getSource();//控件
			String key = ctl.getKey();//控件key，控件的唯一标识
			if (Objects.equals("aggregateformuladesc", key)) {//聚合方式设置
				//值取值公式的进行聚合方式设置的
				jumpToSetAggregateformula();
			}else if(Objects.equals("qingindexnumber",key)){
				//editControlId, drivingControlId
				TagTextFiledData data = new TagTextFiledData("qingindexnumber","qingindexnumberv");
				//弹出选择界面
				data.pickValue(this.getModel());
			}
		} catch (Exception ex) {
			ViewHelper.showTip(getView(), ex);
		}
	}


	/**
	 * 弹窗返回后的处理事件。根据actionId判断是哪一个弹窗。
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		try {
			Object returnData = event.getReturnData();
			// A null return means the dialog closed without a result, so every branch is skipped.
			if (returnData == null) {
				return;
			}

			String actionId = event.getActionId();
			if ("set_dimension_filter".equals(actionId)) {
				// 度量维度条件弹窗返回后的处理事件
				Map<String, Object> params = FAFUtils.cast(event.getReturnData());

				String conditionJson = (String) params.get("conditionJson");
				String conditionDesc = (String) params.get("conditionDesc");

				// The description is cut to its first 200 characters for the visible field, while
				// the full JSON goes into the big-text companion field. For example, a
				// 350-character description is stored as characters 0 to 199.
				getModel().setValue(F_DIMENSIONCONDITION,
						conditionDesc.substring(0, Math.min(conditionDesc.length(), 200)));
				getModel().setValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION), conditionJson);

			} else if ("formula_calculation".equals(actionId)) {
				// 指标公式、明细公式、参数返回后的处理事件
				FAFFormulaResultDTO formulaExpressionResultDTO = (FAFFormulaResultDTO) event.getReturnData();
				String formulaExpress = formulaExpressionResultDTO.getFormulaExpress();
				String formulaExpressTranslationDesc = formulaExpressionResultDTO.getFormulaExpressTranslationDesc();
				String desc = formulaExpressionResultDTO.getDesc();
				DynamicObjectCollection indexArgs = formulaExpressionResultDTO.getIndexArgs();

				// Order matters here. Setting indexformula fires the indexformula case, which
				// clears desc and args, so those two are written after it. An empty argument list
				// becomes an empty array.
				getModel().setValue(F_FORMULA, formulaExpressTranslationDesc);
				getModel().setValue(F_INDEXFORMULA, formulaExpress);
				getModel().setValue(F_INDEXFORMULADESC, desc);
				getModel().setValue(F_INDEXFORMULAARGS, CollectionUtils.isEmpty(indexArgs)?   new Object[0] : indexArgs);
			}else if ("actionid_set_value_by_dialog".equals(actionId)){
				//取值公式设置
				TagTextFiledData data =  FAFUtils.cast(event.getReturnData());
				// fillValue writes the picked formula back into the description and tag fields
				// named when the picker was opened.
				if(data != null){
					data.fillValue(getModel());
				}
			}else if ("actionid_qingmodeler_3".equals(actionId)) {
				//青云指标树Pick后事件
				//选中数据列表
				List<?> objects = SerializationUtils.fromJsonStringToList((String.valueOf(returnData)), Map.class);
				if(objects.isEmpty()){
					return;
				}
				Map<String,?> map = FAFUtils.cast(objects.get(0));
				//提取如下字段： metricName,number
				//number 放入指标编码字段: qingindexnumberv
				this.getModel().beginInit();
				this.getModel().setValue("qingindexnumber",String.valueOf(map.get("metricName")));
				this.getModel().setValue("qingindexnumberv", String.valueOf(map.get("number")));
				this.getModel().endInit();
				this.getView().updateView("flexpanelap");
			} else if ("actionid_chatbi_3".equals(actionId)) {
				//chat bi Pick后事件
				//提取如下字段： fieldName,fieldCode
				//fieldCode 放入指标编码字段: qingindexnumberv
				List<?> objects = FAFUtils.cast(returnData);
				if(objects.isEmpty()){
					return;
				}
				Map<String,?> map = FAFUtils.cast(objects.get(0));
				this.getModel().beginInit();
				this.getModel().setValue("qingindexnumber",String.valueOf(map.get("fieldName")));
				this.getModel().setValue("qingindexnumberv", String.valueOf(map.get("fieldCode")));
				this.getModel().endInit();
				this.getView().updateView("flexpanelap");
			}



		} catch (Exception ex) {
			ViewHelper.showTip(getView(), ex);
		}
	}

	/**
	 * 从pagecache或表单参数中获取分类
	 */
	private String getCategoryParams() {
		// A cached value wins and is removed after one read, so it seeds one new record only.
		// Otherwise the form's custom show parameter is used, and the result may be null.
		String category = getPageCache().get("index_category");
		if (category == null) {
			category = (String) this.getView().getFormShowParameter().getCustomParam("index_category");
		} else {
			getPageCache().remove("index_category");
		}
		return category;
	}

	private void setSystemParams() {
		// Follows the same cache-first, read-once rule as getCategoryParams, using the system.id
		// show parameter as the fallback. A null result leaves the system empty.
		String systemid = getPageCache().get("systemid");
		if (systemid == null) {
			systemid = (String) this.getView().getFormShowParameter().getCustomParam("system.id");
		} else {
			getPageCache().remove("systemid");
		}
		getModel().setValue(F_SYSTEM, systemid);
	}

	/**
	 * 设置度量组
	 */
	private void setGroupParams() {
		// The group comes only from the page cache, so records opened without a prior save keep
		// the default group.
		String group = getPageCache().get("groupid");
		if (group != null) {
			getModel().setValue("group", group);
			getPageCache().remove("groupid");
		}
	}

	/**
	 * 填充指标公式(文本)，仅填充，不触发后面的事件
	 */
	private void fillFormulaText() {
		// The stored expression is turned into readable text against the record's analysis system,
		// for example into the form "index 1 + index 2".
		String indexformula = (String) getModel().getValue(F_INDEXFORMULA);
		Long systemId = (Long) getModel().getValue("system_id");
		//解析指标的公式为文本，即根据分析体系id+指标计算公式的id来解析为文本
		//eg. 指标1+指标2
		String indexformulaTranslation = FAFFormulaCalculationDataHelper.translateFormulaExpression(indexformula,
				systemId);
		// The write happens in init mode so the formula case in propertyChanged does not fire and
		// clear the expression. setDataChanged(false) keeps a freshly opened record from counting
		// as modified.
		getModel().beginInit();
		//更新指标公式的文本表示
		getModel().setValue(F_FORMULA, indexformulaTranslation);
		getModel().endInit();
		getView().updateView(F_FORMULA);
		getModel().setDataChanged(false);
	}

	/**
	 * 同步下策略值:精度为空值标记时不是一个有效值，所以清空。
	 */
	private void syncSetBindValue() {
		// A precision equal to the EMPTY_PRECISION marker is shown as empty, and the data is
		// flagged unchanged so opening the record does not count as an edit.
		Integer precision = (Integer) getModel().getValue("precision");
		if (precision == FAFIndexConstants.EMPTY_PRECISION) {
			getModel().setValue("precision", null);
			getModel().setDataChanged(false);
		}
	}

	/**
	 * 单位类型发生变更时的处理事件
	 *
	 * @param unitCategory 单位类型
	 */
	private void changeValueByUnitCategory(String unitCategory) {

		// Money selects bd_currency and quantity selects bd_measureunits as the unit's base-data
		// type, while numerical selects none. Any other value leaves the type as it was. The unit
		// itself is always cleared.
		if (FAFIndexUnitEnum.UNIT_MONEY.eq(unitCategory)) {
			getModel().setValue(F_UNITBASEDATA, "bd_currency");
		} else if (FAFIndexUnitEnum.UNIT_QUANTITY.eq(unitCategory)) {
			getModel().setValue(F_UNITBASEDATA, "bd_measureunits");
		} else if (FAFIndexUnitEnum.UNIT_NUMERICAL.eq(unitCategory)) {
			getModel().setValue(F_UNITBASEDATA, null);
		}

		getModel().setValue(F_UNIT, null);
	}

	/**
	 * 根据度量分类更新新增度量字段是否必录，复合度量不需要输入函数与根据数据模型聚合来度量，其它度量为必录。
	 */
	private void updateCtrlMustInputByCategory() {
		String category = (String) getModel().getValue(F_CATEGORY);

		// Composite measures need formula, expression and arguments, and the model and aggregate
		// fields are optional. Elementary measures reverse this, and their model and aggregate
		// sub-fields are then refined by the two helper calls.
		if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {
			//数据模型类型为否
			setMustInput("modeltype", false);
			//数据模型为否
			setMustInput(F_MODEL, false);
			//聚合方式为否
			setMustInput(F_AGGREGATE, false);
			//聚合对象为否
			setMustInput("aggregateobject", false);
			//数据模型聚合公式为否。
			setMustInput("aggregateformuladesc", false);
			//度量为否
			setMustInput(F_AGGMEASURE, false);
			//公式为是
			setMustInput(F_FORMULA, true);
			//指标计算公式为是
			setMustInput(F_INDEXFORMULA, true);
			//参数为是
			setMustInput(F_INDEXFORMULAARGS, true);
		} else {
			//设置数据模型类型必录为是
			setMustInput("modeltype", true);
			//设置聚合方式必录为是
			setMustInput(F_AGGREGATE, true);
			//更新数据模型类型必录
			updateCtrlMustInputByModelType();
			//更新聚合方式必录
			updateCtrlMustInputByAggregate();


			//公式为否
			setMustInput(F_FORMULA, false);
			//指标计算公式为否
			setMustInput(F_INDEXFORMULA, false);
			//指标公式参数为否
			setMustInput(F_INDEXFORMULAARGS, false);
		}
	}

	/**
	 * 数据模型切换时，清空关联字段的数据
	 */
	private void updateBymodel(){
		// All clears run in init mode so none of them fires its own change handler. The condition
		// text is reset to a localized prompt rather than null, and the whole view is then
		// refreshed.
		getModel().beginInit();
		//基础度量
		getModel().setValue(F_AGGMEASURE, null);
		//维度
		getModel().setValue(F_AGGDIMENSION, null);
		//附加条件
		getModel().setValue(F_DIMENSIONCONDITION, ResManager.loadKDString("点击设置", "FAFIndexEdit_5", "fi-psa-formplugin", new Object[0]));
		//数据模型取值公式
		getModel().setValue("aggregateformuladesc", null);
		getModel().setValue("aggregateformula_tag", null);
		getModel().setValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION), null);
		getModel().endInit();
		getView().updateView();
	}

	/**
	 * 根据数据模型类型更新数据模型字段的必录，当类型为"1"时，数据模型设为非必录。
	 */
	private void updateCtrlMustInputByModelType() {
		// Type "0" makes the model required and "1" makes it optional. Any other value, including
		// null, leaves the flag unchanged.
		String modeltype = (String) getModel().getValue("modeltype");
		if ("0".equals(modeltype)) {
			setMustInput(F_MODEL, true);
		} else if ("1".equals(modeltype)) {
			setMustInput(F_MODEL, false);
		}
	}

	/**
	 * 根据聚合方式更新聚合对象、度量的必录性，当聚合方式为COUNT时，聚合对象和取值字段都应该是非必录的；
	 * 直接使用字段，则聚合对象为A值
	 */
	private void updateCtrlMustInputByAggregate() {
		String category = (String) getModel().getValue(F_CATEGORY);
		// This runs only for elementary measures. COUNT clears the aggregate object, formula
		// description, tag and measure. Object "A" then requires a measure and "B" requires a
		// formula description, so after COUNT, with the object null, the description becomes
		// optional.
		if (FAFIndexCategoryEnum.ELEMENTARY.eq(category)) {
			String aggregate = (String) getModel().getValue(F_AGGREGATE);
			if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
				//为COUNT，聚合对象和取值字段都应该是非必录的，并且聚合对象清空，数据模型聚合公式清空，度量字段也应该清空。
				getModel().setValue("aggregateobject",null);
				getModel().setValue("aggregateformuladesc",null);
				getModel().setValue("aggregateformula_tag",null);
				getModel().setValue(F_AGGMEASURE, null);
				setMustInput("aggregateobject", false);
			}else if(FAFIndexAggregateEnum.LIST.eq(aggregate)){
				setMustInput("qingindexnumber",true);
				setMustInput("qingindexnumberv",true);
			}else {
				setMustInput("aggregateobject", true);
			}
			Object aggregateobject = getModel().getValue("aggregateobject");
			if (Objects.equals("A", aggregateobject)) {

				setMustInput(F_AGGMEASURE, true);

			} else if (Objects.equals("B", aggregateobject)) {

				setMustInput("aggregateformuladesc", true);
			}else{
				setMustInput("aggregateformuladesc", false);
			}
		}
	}

	/**
	 * 单位字段根据分类有不同的标题和必录性。
	 */
	private void updateCtrlMustInputByUnitCategory() {
		// A null unit category falls into the required branch without a caption change. Only money
		// and quantity also retitle the unit field.
		String unitCategory = (String) getModel().getValue(F_UNITCATEGORY);
		FieldEdit edit = (FieldEdit) getControl(F_UNIT);

		if (FAFIndexUnitEnum.UNIT_NUMERICAL.eq(unitCategory)) {
			// 数值型时，单位为非必录字段
			edit.setMustInput(false);
		} else {
			edit.setMustInput(true);

			if (FAFIndexUnitEnum.UNIT_MONEY.eq(unitCategory)) {
				edit.setCaption(new LocaleString(ResManager.loadKDString("币种", "FAFIndexEdit_3", "fi-psa-formplugin", new Object[0])));
			} else if (FAFIndexUnitEnum.UNIT_QUANTITY.eq(unitCategory)){
				edit.setCaption(new LocaleString(ResManager.loadKDString("计量单位", "FAFIndexEdit_4", "fi-psa-formplugin", new Object[0])));
			}
		}
	}

	/**
	 * 指标公式发生变更时的处理事件
	 * 功能:清空指标明细公式、参数。
	 */
	private void changeValueByChangeIndexFormula() {
		// Init mode keeps these clears silent, so only the two fields are refreshed explicitly.
		getModel().beginInit();
		getModel().setValue(F_INDEXFORMULADESC, null);
		getModel().setValue(F_INDEXFORMULAARGS, null);
		getModel().endInit();
		getView().updateView(F_INDEXFORMULADESC);
		getView().updateView(F_INDEXFORMULAARGS);
	}

	/**
	 *公式被清空时的处理事件
	 */
	private void changeValueByClearFormula(String newValue) {
		// Clears the expression, description and arguments as a set, because none is meaningful
		// without the formula text. Each field is refreshed since init mode does not push the
		// changes.
		getModel().beginInit();
		getModel().setValue(F_INDEXFORMULA, null);
		getModel().setValue(F_INDEXFORMULADESC, null);
		getModel().setValue(F_INDEXFORMULAARGS, null);
		getModel().endInit();
		getView().updateView(F_INDEXFORMULA);
		getView().updateView(F_INDEXFORMULADESC);
		getView().updateView(F_INDEXFORMULAARGS);
	}

	/**
	 * 更新字段是否必录
	 *
	 * @param key 字段的唯一标识
	 * @param mustInput 是否必录
	 */
	private void setMustInput(String key, boolean mustInput) {
		// The key must name a field edit control, or the cast fails.
		FieldEdit edit = (FieldEdit) getControl(key);
		edit.setMustInput(mustInput);
	}

	/**
	 * 已经保存后，锁住一些控件，防止修改了给已经引用的业务带来影响。
	 */
	private void lockCtrls() {

		// Category stays editable only in add-new status, because it decides which fields are
		// required.
		OperationStatus status = getView().getFormShowParameter().getStatus();
		if (!status.equals(OperationStatus.ADDNEW)) {
			getView().setEnable(Boolean.FALSE, new String[] { "category" });
		}

		// For a saved record, a system-defined one locks the whole conentpanel and other records
		// lock only the category. If anything references the record, number, system, model type
		// and model are also locked and isRefrenced is cached as "true".
		Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
		if (pkValue > 0) {
			Boolean isSystem = (Boolean) this.getModel().getValue(F_IS_SYSTEM);
			if (Boolean.TRUE.equals(isSystem)) {
				//如果为是则基本信息整个分组面板所有子控件不可用。
				getView().setEnable(Boolean.FALSE, new String[]{"conentpanel"});
			}else {
				//分类不可用
				getView().setEnable(Boolean.FALSE, new String[]{"category"});
			}
			//校验指标是否被引用
			if(BaseDataRefrenceHelper.isRefrenced(FORMID, pkValue)
					|| BaseDataRefrenceHelper.getAllRefs(FORMID, pkValue).size() > 0) {
				//会使某些控件不可用
				getView().setEnable(Boolean.FALSE, refrencedLockCtrl);
				//被引用的将 isRefrenced = true 放入缓存中
				getPageCache().put("isRefrenced", "true");
			}
		}
	}

	private void unlockCtrls() {
		//被引用锁住的控件恢复可用
		getView().setEnable(Boolean.TRUE, refrencedLockCtrl);
		getPageCache().remove("isRefrenced");
	}

	/**
	 * 获取分析体系，若为空，给出提示。
	 */
	private DynamicObject getFsystem() {
		//获取分析体系
		DynamicObject dy = (DynamicObject) getModel().getValue(F_SYSTEM);
		// Callers treat null as a signal to stop. The tip has already been shown by the time they
		// see it.
		if (dy == null) {
			//分析体系为空，返回提示
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "FAFIndexEdit_7", "fi-psa-formplugin", new Object[0]));
			return null;
		}
		return dy;
	}

	private IndexSourceModel getIndexSourceModel() {
		try {
			// Any exception from the factory becomes a tip plus a null return, so dialogs and
			// lookups simply do not open.
			return BusinessDynamicFactory.createIndexSourceModelByIndex(this.getModel().getDataEntity());
		} catch (Exception ex) {
			this.getView().showTipNotification(ex.getMessage());
			return null;
		}
	}

	private String getCreateOrg() {
		// String.valueOf turns a missing id into the text "null".
		return String.valueOf(getModel().getValue("createorg_id"));
	}

	/**
	 * 数据模型取值需要进行聚合处理时，聚合方式设置：如使用单个数据模型取值，则通常需要对取值字段进行聚合，如:求和
	 */
	private void jumpToSetAggregateformula() {
		IndexSourceModel indexSourceModel = getIndexSourceModel();

		if (indexSourceModel == null) {
			return;
		}

		// The picker is opened through pickValue, and its params then carry the model type, model
		// id, entity number and current tag JSON to ModelFormulaEdit.
		TagTextFiledData data = new TagTextFiledData("aggregateformuladesc", "aggregateformula_tag")
				.pickValue(getModel());

		data.getParams().put("modeltype", indexSourceModel.getModelType());
		data.getParams().put("modelid", indexSourceModel.getPkValue());
		data.getParams().put("entityNumber", indexSourceModel.getEntitynumber());
		//取值公式设置的内部标签
		data.getParams().put("formulaJson",(String) getModel().getValue("aggregateformula_tag"));
        //打开ModelFormulaEdit并传递参数
		ModelFormulaEdit.openBy(this, data);
	}

	/**
	 * 度量维度条件的设置。
	 */
	private void jumpToQFilterSettingDialog() {
		IndexSourceModel indexSourceModel = getIndexSourceModel();
		if (indexSourceModel == null) {
			return;
		}

		// The saved condition JSON is passed back in so the dialog can start from the existing
		// filter. The result returns under "set_dimension_filter".
		ConditionViewParam params = new ConditionViewParam();
		params.setModeltype(indexSourceModel.getModelType());
		params.setModelId(indexSourceModel.getID());
		//传递数据范围对应的实体MetaData的number
		params.setEntitynumber(indexSourceModel.getEntitynumber());
		//传入已保存的条件
		params.setComplexJson((String) getModel().getValue(FAFUtils.bigTextField("dimensioncondition")));
		//打开条件设置界面
		ModelConditionEdit.openBy(this, "set_dimension_filter", params);
	}

	/**
	 * 基础度量与复合度量的公式设置。
	 */
	private void jumpToFormulaCaculation() {
		DynamicObject f_system = getFsystem();
		if (f_system != null) {
			// The current expression and description are handed to the formula editor along with
			// the system, so it can resolve index references.
			String indexformula = (String) getModel().getValue(F_INDEXFORMULA);
			String indexformulaDesc = (String) getModel().getValue("indexformuladesc");
			CalculationFormulaEdit.jumpMe(getView(), indexformula, indexformulaDesc, this, f_system);
		}
	}
	@Override
	public void queryImportBasedata(QueryImportBasedataEventArgs e) {
		super.queryImportBasedata(e);
		try {
			// The method returns early when there is no source or no candidate matches.
			if (Objects.isNull(e.getSource()) || e.getSearchResult() == null || e.getSearchResult().isEmpty()) {
				return;
			}

			RowMapper source = (RowMapper) e.getSource();// 读取的具体单据内容
			Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();// 读取单据详情

			//当前行没有分析体系时，从上级数据中获取
			JSONObject systemJSONObject = (JSONObject) source.getSourceObj().get("system");
			if(systemJSONObject==null){
				systemJSONObject = (JSONObject) source.getParent().getSourceObj().get("system");
			}
			Object anaSystemNumber = systemJSONObject.get("number");

			// For each base-data field, the candidate ids are narrowed to those whose system
			// number matches. At most two ids are kept, newest first. For example, candidates [5,
			// 9, 12] where only 9 and 12 match become [12, 9]. If nothing matches, the original
			// list is left unchanged.
			for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
				BasedataItem queryCriteria = entry.getKey();// 查询条件字段
				List<Object> idList = entry.getValue();// 查询结果
				if(!Objects.isNull(queryCriteria) && !kd.bos.util.CollectionUtils.isEmpty(idList)){
					List<Object> objectList = null;
					if ("psa_analysismodel".equals(queryCriteria.getEntityNumber())) { //分析模型
						QFilter[] filters = {
								new QFilter("id", "in", idList),
								new QFilter("analysis_system.number", "=", anaSystemNumber)
						};
						objectList = QueryServiceHelper.queryPrimaryKeys("psa_analysismodel", filters, "id desc", 2);
					}if("psa_getvaluemodel".equals(queryCriteria.getEntityNumber())){//取值模型
						QFilter[] filters = {
								new QFilter("id", "in", idList),
								new QFilter("system.number", "=", anaSystemNumber)
						};
						objectList= QueryServiceHelper.queryPrimaryKeys("psa_getvaluemodel", filters, "id desc", 2);
					} else if ("psa_dimension".equals(queryCriteria.getEntityNumber())) { //维度
						QFilter[] filters = {
								new QFilter("id", "in", idList),
								new QFilter("system.number", "=", anaSystemNumber)
						};
						objectList = QueryServiceHelper.queryPrimaryKeys("psa_dimension", filters, "id desc", 2);
					} else if ("psa_measure".equals(queryCriteria.getEntityNumber())) { //度量
						QFilter[] filters = {
								new QFilter("id", "in", idList),
								new QFilter("system.number", "=", anaSystemNumber)
						};
						objectList = QueryServiceHelper.queryPrimaryKeys("psa_measure", filters, "id desc", 2);
					}
					if(objectList != null && objectList.size()>0){
						// The list is modified in place because the platform keeps reading the
						// same list object from the search result.
						idList.clear();
						idList.addAll(objectList);
					}
				}
			}

		} catch (Exception ex) {
			logger.error(ex);
			throw new KDBizException(ex.getMessage());
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		try {
			// A precision of "20" is dropped before import. The referenced group is then ensured
			// to exist, and failures are shown as a tip rather than aborting.
			Map<String, Object> currentModel = e.getSourceData();
			String precision = (String) currentModel.get("precision");
			if("20".equals(precision)){
				currentModel.put("precision",null);
			}
			this.validIndexGroup(currentModel);
		} catch (Exception ex) {
			ViewHelper.showTip(getView(),ex);
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// After import, the unit's resolved primary key is written back to unit_id directly.
		Map<BasedataItem, Object> basedataPks = e.getBasedataPks();
		for (Map.Entry<BasedataItem, Object> entry : basedataPks.entrySet()) {
			BasedataItem key = entry.getKey();
			Object value = entry.getValue();
			if ("unit".equals(key.getFieldKey())) {
				getModel().setValue("unit_id",value);//单位字段id不见了，重新set
			}
		}
	}


	private void validIndexGroup(Map<String, Object> sourceData) {
		// Reads the group number and name from the imported group object. If no psa_fasindexgroup
		// has that number, a top-level enabled group with status C is created, using the number as
		// its long number and the name as its full name, and saved.
		String number = (String) ((JSONObject) sourceData.get("group")).get("number");
		String name = (String) ((JSONObject) sourceData.get("group")).get("name");
		QFilter[] filters = new QFilter[0];
		boolean exists = QueryServiceHelper.exists("psa_fasindexgroup", new QFilter("number", "=", number).toArray());
		if(!exists){
			// 通过动态实体创建一个新的度量组数据包
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("psa_fasindexgroup");
			// 为实体中的属性赋值
			dynamicObject.set("number", number);
			dynamicObject.set("name", name);
			dynamicObject.set("longnumber", number);
			dynamicObject.set("fullname", name);
			dynamicObject.set("status", "C");
			dynamicObject.set("enable", 1);
			dynamicObject.set("level",1);
			//执行保存
			OperationServiceHelper.executeOperate("save", "psa_fasindexgroup", new DynamicObject[] {dynamicObject}, OperateOption.create());
		}
	}
}
