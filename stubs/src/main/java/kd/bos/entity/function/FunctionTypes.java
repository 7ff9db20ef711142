/* Stand-in for the host platform: the functions an expression editor offers. The stand-in's editors
 * take arithmetic and comparisons only, so the common set is empty. */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<String> functions = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() {
        return new FunctionTypes();
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        types.functions.forEach(f -> xml.append("<Function>").append(f).append("</Function>"));
        return xml.append("</FunctionTypes>").toString();
    }
}
