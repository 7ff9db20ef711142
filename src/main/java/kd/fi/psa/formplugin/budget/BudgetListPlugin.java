/*
 * Restricts the budget list and its organization filters to the organizations the current user may
 * access. setFilter narrows the listed rows through orgfield.id, while filterColumnSetFilter and
 * filterContainerBeforeF7Select narrow the organization choices offered in the filter column and
 * in its F7 picker by id. All three paths call PermissionServiceHelper.getAllPermOrgs for the
 * current user with the same fixed arguments, and they add nothing when the result grants every
 * organization. Any exception is passed to PluginExceptionHelper.throwKDBizException.
 */
package kd.fi.psa.formplugin.budget;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;

public class BudgetListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent args) {
        try {
            RequestContext requestContext = RequestContext.get();
            Long currentUserId = requestContext.getCurrUserId();
            /**
             * 权限类型查询
             */
            HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId, "psa", "psa_indexbudget", "47150e89000000ac");

            // The new filter is appended to the event's own custom filter list, so it is combined
            // with the filters already there rather than replacing them.
            List<QFilter> qFilters = args.getCustomQFilters();
            boolean isAllPerssion = allPermOrgs.hasAllOrgPerm();

            // A user with all-organization permission gets no extra filter and sees every row;
            // otherwise rows are kept only when orgfield.id is in the permitted organization list.
            if (!isAllPerssion) {
                List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
                QFilter qFilter = new QFilter("orgfield.id", "in", hasPermOrgs);
                qFilters.add(qFilter);
            }
        }catch (Exception e){
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        String fieldName = args.getFieldName();
        try{
            // Only column filter events are handled; any other SetFilterEvent returns unchanged.
            if (!(args instanceof FilterColumnSetFilterEvent)) {
                return;
            }

            if ("orgfield.id".equals(fieldName)) {
                this.addOrgCommonFilter(args);
            }
        }catch (Exception e){
            PluginExceptionHelper.throwKDBizException(e);
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        try{
            if ("orgfield.id".equals(args.getFieldName())) {
                this.addOrgPermFilter(args);
            }
        }catch (Exception e){
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * This filters on id rather than orgfield.id because the candidates offered for the
     * orgfield.id column are organization entries themselves.
     */
    private void addOrgCommonFilter(SetFilterEvent args) {
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = requestContext.getCurrUserId();
        /**
         * 权限类型查询
         */
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId, "psa", "psa_indexbudget", "47150e89000000ac");

        List<QFilter> qFilters = args.getCustomQFilters();
        boolean isAllPerssion = allPermOrgs.hasAllOrgPerm();

        if (!isAllPerssion) {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            QFilter qFilter = new QFilter("id", "in", hasPermOrgs);
            qFilters.add(qFilter);
        }
    }

    /**
     * Same permission lookup as addOrgCommonFilter, but the filter goes into the F7 selection
     * event's filter list, so the picker offers only permitted organizations.
     */
    private void addOrgPermFilter(BeforeFilterF7SelectEvent e) {
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = requestContext.getCurrUserId();
        /**
         * 权限类型查询
         */
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId, "psa", "psa_indexbudget", "47150e89000000ac");

        List<QFilter> qFilters = e.getQfilters();
        boolean isAllPerssion = allPermOrgs.hasAllOrgPerm();

        if (!isAllPerssion) {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            QFilter qFilter = new QFilter("id", "in", hasPermOrgs);
            qFilters.add(qFilter);
        }
    }

}
