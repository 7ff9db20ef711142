/*
 * Picks the filter parser for a compare type. Types listed in processorMap use the named local
 * class as a singleton from TypesContainer, and all others fall back to the platform's
 * QFilterParserFactory. Only ISNULL is mapped, and it is routed to EmptyParser.
 */
package kd.fi.psa.formplugin.bservice.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.report.parser.IParser;
import kd.bos.entity.report.parser.QFilterParserFactory;

public class ReportQFilterParserFactory {
    private final static Map<String, String> processorMap = new HashMap<>();

    static {
        processorMap.put("ISNULL", "kd.fi.psa.formplugin.bservice.helper.EmptyParser");
    }

    private ReportQFilterParserFactory() {
        // Static-only class; any instantiation always throws.
        throw new IllegalStateException("FAF Utility class");
    }

    public static IParser createQFilterProcessor(String compareType) {
        String className = processorMap.get(compareType);
        if (className == null) {
            return QFilterParserFactory.createQFilterProcessor(compareType);
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
