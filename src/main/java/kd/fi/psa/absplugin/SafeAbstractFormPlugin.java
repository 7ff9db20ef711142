/*
 * Routes each bill plugin event to an overridable hook whose name ends in "Safe", so subclasses
 * override the hooks rather than the events. Most events go through safeCall, which catches any
 * Exception from the hook and reports it on the view through ViewHelper instead of letting it
 * leave the event. All hooks are empty by default.
 */
package kd.fi.psa.absplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.fi.psa.formplugin.bservice.helper.ViewHelper;

public class SafeAbstractFormPlugin extends AbstractBillPlugIn {

    @Override
    public void onGetControl(OnGetControlArgs e) {
        safeCall(() -> onGetControlSafe(e));
    }

    public void onGetControlSafe(OnGetControlArgs e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        safeCall(() -> afterCreateNewDataSafe(e));
    }

    public void afterCreateNewDataSafe(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        // Unlike the other events, this hook is called directly without safeCall, so an exception
        // thrown in afterBindDataSafe propagates to the caller.
        afterBindDataSafe(e);
    }

    public void afterBindDataSafe(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        safeCall(() -> propertyChangedSafe(e));
    }

    public void propertyChangedSafe(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject evt) {
        safeCall(() -> clickSafe(evt));
    }

    public void clickSafe(EventObject evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        safeCall(() -> itemClickSafe(evt));
    }

    public void itemClickSafe(ItemClickEvent evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        safeCall(() -> beforeItemClickSafe(evt));
    }

    public void beforeItemClickSafe(BeforeItemClickEvent evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        safeCall(() -> closedCallBackSafe(e));
    }

    public void closedCallBackSafe(ClosedCallBackEvent e) {
    }

    /**
     * Only Exception is caught; an Error thrown by the hook still propagates. The notification is
     * given an empty string plus the caught exception.
     */
    public void safeCall(final Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception ex) {
            ViewHelper.showNotification(getView(), "", ex);
        }

    }
    
}
