/* Stand-in for the host platform: the AI services that can't be had (app "gai"). A vector knowledge store
 * (schemas holding knowledge texts by id), the list of vector models, and agents that answer a question
 * from the knowledge stored: every stored text sharing a word with the question, as a markdown list.
 * The store takes a batch of texts asynchronously: after the launcher command that sent it (finish), and
 * then calls the sender's callback service of app psa with the schema, the batch's key and the text ids. */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class Ai {
    private static final Map<String, Map<String, String>> schemas = new LinkedHashMap<>();
    private static final List<Object[]> batches = new ArrayList<>();
    private static int sequence;

    private Ai() {
    }

    public static void reset() {
        schemas.clear();
        batches.clear();
        sequence = 0;
    }

    /** Stores the batches sent so far and tells each sender. */
    @SuppressWarnings("unchecked")
    public static void finish() {
        List<Object[]> sent = new ArrayList<>(batches);
        batches.clear();
        for (Object[] batch : sent) {
            Map<String, String> schema = schemas.get(batch[0]);
            Map<String, String> texts = (Map<String, String>) batch[1];
            if (schema != null) {
                schema.putAll(texts);
                Runtime.print("  vector store: " + texts.size() + " texts added to " + batch[0]);
                DispatchServiceHelper.invokeBizService("fi", "psa", (String) batch[2], "afterAddKnowledge", batch[0], batch[3],
                    new ArrayList<>(texts.keySet()));
            }
        }
    }

    /** The stored knowledge of a schema (id -> text), null when the schema doesn't exist. */
    public static Map<String, String> schema(String number) {
        return schemas.get(number);
    }

    @SuppressWarnings("unchecked")
    public static Object invoke(String serviceName, String methodName, Object... params) {
        switch (methodName) {
            case "queryIndexMethod":
                List<Map<String, Object>> models = new ArrayList<>();
                models.add(item("通用向量模型", "embedding-general"));
                models.add(item("中文向量模型", "embedding-zh"));
                Map<String, Object> result = new HashMap<>();
                result.put("data", models);
                return result;
            case "createSchema":
                String number = "VS" + String.format("%04d", ++sequence);
                schemas.put(number, new LinkedHashMap<>());
                Runtime.print("  vector store: schema " + number + " created (" + params[0] + ")");
                return number;
            case "deleteSchema":
                Runtime.print("  vector store: schema " + params[0] + " deleted");
                return schemas.remove(params[0]) != null;
            case "addKnowledge":
                if (!schemas.containsKey(params[0])) {
                    return false;
                }
                batches.add(new Object[]{params[0], new LinkedHashMap<>((Map<String, String>) params[1]), params[2], params[3]});
                return true;
            case "deleteKnowledge": {
                Map<String, String> schema = schemas.get(params[0]);
                if (schema == null) {
                    return false;
                }
                schema.keySet().removeAll((List<String>) params[1]);
                Runtime.print("  vector store: " + ((List<?>) params[1]).size() + " texts removed from " + params[0]);
                return true;
            }
            case "askAgent":
                return answer(String.valueOf(params[1]));
            default:
                throw new IllegalArgumentException("no AI service " + serviceName + "." + methodName);
        }
    }

    private static Map<String, Object> item(String name, String number) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", name);
        item.put("number", number);
        return item;
    }

    private static String answer(String question) {
        StringBuilder sb = new StringBuilder("# ").append(question).append("\n\n");
        List<String> words = Arrays.asList(question.split("[\\s,，。？?]+"));
        int found = 0;
        for (Map<String, String> schema : schemas.values()) {
            for (String text : schema.values()) {
                for (String word : words) {
                    if (!word.isEmpty() && text.contains(word)) {
                        sb.append("- ").append(text).append('\n');
                        found++;
                        break;
                    }
                }
            }
        }
        return found == 0 ? "" : sb.toString();
    }
}
