/*
 * Maps a type to a new strategy per call; only the contract type is recognized, anything else
 * gives null.
 */
package kd.fi.psa.business.anls.strategy.report;

import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

/**
 * 按公共分析类型取通用报表的取数策略；非公共或未知类型为 null
 */
public class DataHandlerStrategy {

    public static IDataStrategy getStrategy(String type) {
        if (AnlsCommonTypeEnum.CONTRACT.getValue().equals(type)) {
            return new ContractDataStrategy();
        }
        return null;
    }
}
