/*
 * Supplies a new FAFIndexCalculateService per call; that service holds no instance state.
 */
package kd.fi.psa.business.base.fas.service.factory;

import kd.fi.psa.business.base.fas.service.impl.FAFIndexCalculateService;

/**
 * 指标服务
 */
public class FAFIndexServiceFactory {

    public static FAFIndexCalculateService getCalculateService() {
        return new FAFIndexCalculateService();
    }
}
