/*
 * Adds fields to one entry of a form at runtime. Callers first register fields with addField or
 * addComboField, and the form lifecycle then calls three steps in order. initialize registers the
 * field keys as custom controls, getEntityType clones the form's entity type and registers each
 * property on the entry, and afterCreateNewData pushes caption, must-input flag and combo items to
 * the controls. All steps and getRowMeta read the same field list, so a field added after a step
 * is missing from that step.
 */
package kd.fi.psa.business.base.bservice.meta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.ComboItem;

/**
 * 在页面的一个分录上运行时加字段：页面初始化时登记字段控件，取实体类型时把字段加进分录，
 * 新建数据后设字段的标题、下拉项与必录；分录的行结构按所加字段给出
 */
public class DynamicEntryApBuilder {
    private final IFormView view;
    private final String entryKey;
    /**
     * Fields in the order they were added, which is also the column order of getRowMeta.
     */
    private final List<DynamicField> fields = new ArrayList<>();

    public DynamicEntryApBuilder(IFormView view, String entryKey) {
        this.view = view;
        this.entryKey = entryKey;
    }

    /** 加入的字段在分录上的位置，给出其字段 */
    public static class EntryFieldAp {
        private final DynamicField field;

        EntryFieldAp(DynamicField field) {
            this.field = field;
        }

        public DynamicField getField() {
            return field;
        }
    }

    public EntryFieldAp addComboField(String key, LocaleString caption, List<ComboItem> items) {
        List<ComboItem> sorted = new ArrayList<>(items);
        // The caller's list is copied, then sorted by seq, so options appear in ascending seq
        // whatever the input order.
        sorted.sort(Comparator.comparingInt(ComboItem::getSeq));
        List<ValueMapItem> valueItems = new ArrayList<>();
        for (ComboItem item : sorted) {
            valueItems.add(new ValueMapItem(null, item.getValue(), item.getCaption()));
        }
        ComboProp prop = new ComboProp();
        prop.setComboItems(valueItems);
        // Combo values are kept as strings in the row data.
        return addField(new DynamicField(key, caption, prop, DataType.StringType));
    }

    public EntryFieldAp addField(DynamicField field) {
        fields.add(field);
        return new EntryFieldAp(field);
    }

    private String[] keys() {
        return fields.stream().map(DynamicField::getKey).toArray(String[]::new);
    }

    /**
     * 登记所加字段为页面的自定义控件
     */
    public void initialize() {
        view.addCustomControls(keys());
    }

    /**
     * 复制页面的实体类型，把字段加到分录上
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType newType;
        try {
            // Works on a clone so the original entity type stays unchanged; a clone failure is
            // rethrown as a business exception carrying the same message.
            newType = (MainEntityType) e.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex.getMessage());
        }
        // entryKey must name an entry entity of the form's type, since the result is cast to
        // EntryType and used directly.
        EntryType entryType = (EntryType) newType.getAllEntities().get(entryKey);
        for (DynamicField field : fields) {
            entryType.registerSimpleProperty(field.getProperty());
        }
        e.setNewEntityType(newType);
    }

    /**
     * 字段控件显示标题、下拉项，并按设置必录
     */
    public void afterCreateNewData() {
        for (DynamicField field : fields) {
            // Expects a FieldEdit control for each key, which is why initialize must have
            // registered the keys first.
            FieldEdit edit = view.getControl(field.getKey());
            edit.setCaption(field.getCaption());
            edit.setMustInput(field.isMustInput());
            // Only combo controls get options, rebuilt from the property's value map items as name
            // and value pairs; the cast assumes a combo control always belongs to a ComboProp
            // field.
            if (edit instanceof ComboEdit) {
                List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
                for (ValueMapItem item : ((ComboProp) field.getProperty()).getComboItems()) {
                    items.add(new kd.bos.form.field.ComboItem(item.getName(), item.getValue()));
                }
                ((ComboEdit) edit).setComboItems(items);
            }
        }
    }

    /**
     * 分录的行结构：所加字段，按加入顺序
     */
    public RowMeta getRowMeta() {
        Field[] rowFields = new Field[fields.size()];
        for (int i = 0; i < rowFields.length; i++) {
            rowFields[i] = new Field(fields.get(i).getKey(), fields.get(i).getDataType());
        }
        return new RowMeta(rowFields);
    }
}
