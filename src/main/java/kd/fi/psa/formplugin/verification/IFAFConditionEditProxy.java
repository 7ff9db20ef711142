/*
 * Base class for proxies that FAFConditionEdit builds from its PROXY_CLASS parameter and calls for
 * each event. Each default method clears the plugin's iproxy and then calls the matching plugin
 * method, which runs its own logic and restores iproxy from its saved copy. A subclass overrides
 * only the events it changes and can call these defaults to fall through.
 */
package kd.fi.psa.formplugin.verification;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

/**
 * FAFConditionEdit 的代理基类。
 *
 * 每个方法默认先 setIproxy(null)，再调用 FAFConditionEdit 的对应方法，以执行其默认逻辑；子类按需重写。
 */
public abstract class IFAFConditionEditProxy {
    /**
     * Plugin called back by every default method; a subclass must assign it before any event, for
     * example in the constructor taking FAFConditionEdit that the plugin calls by reflection.
     */
    FAFConditionEdit FAFConditionEdit;

    // 点击事件
    void click(EventObject evt){
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.click(evt);
    }

    // 树节点点击事件
    void treeNodeClick(TreeNodeEvent e){
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.treeNodeClick(e);
    }

    // 创建数据后事件
    void afterCreateNewData(EventObject e){
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.afterCreateNewData(e);
    }

    // F7 选择前事件
    void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent){
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.beforeF7Select(beforeF7SelectEvent);
    }

    // 绑定数据后事件
    void afterBindData(EventObject e){
        FAFConditionEdit.setIproxy(null);
        FAFConditionEdit.afterBindData(e);
    }

    String tranExpression(String expression){
        FAFConditionEdit.setIproxy(null);
        return FAFConditionEdit.tranExpression(expression);
    }

    // 默认无初始化逻辑
    void initialize(){
    }

}
