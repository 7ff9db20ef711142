/* Stand-in for the contract-risk knowledge-graph service (another program, reached over HTTP): a small local
 * HTTP server answering from the contract rows (mscon_contract) in the store. The app parameters lrcurl, pcrcurl
 * and pcrurl name its query addresses (/risk/A, /risk/B, /risk/C: contracts flagged with that risk type), and
 * lrcgraphurl, pcrcgraphurl and pcrgraphurl its graph addresses (/graph/...: the address of a contract's graph
 * page). It starts on the port those addresses give; when that port is taken, on a free one, and the addresses
 * are rewritten to it. */
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class GraphService {
    private static final String[] KEYS = {"lrcurl", "pcrcurl", "pcrurl", "lrcgraphurl", "pcrcgraphurl", "pcrgraphurl"};
    private static HttpServer server;

    private GraphService() {
    }

    /** Starts the server once the app parameters name a local address of it. */
    @SuppressWarnings("unchecked")
    static synchronized void start() {
        Object params = Settings.get("appParams");
        if (!(params instanceof Map)) {
            return;
        }
        Map<String, Object> app = (Map<String, Object>) params;
        URI uri = null;
        for (String key : KEYS) {
            Object url = app.get(key);
            if (url instanceof String && ((String) url).startsWith("http://127.0.0.1:")) {
                uri = URI.create((String) url);
                break;
            }
        }
        if (uri == null) {
            return;
        }
        if (server == null) {
            try {
                server = bind(uri.getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/risk/", GraphService::risk);
            server.createContext("/graph/", GraphService::graph);
            server.setExecutor(null);
            server.start();
        }
        int port = server.getAddress().getPort();
        for (String key : KEYS) {
            Object url = app.get(key);
            if (url instanceof String && ((String) url).startsWith("http://127.0.0.1:")) {
                app.put(key, "http://127.0.0.1:" + port + URI.create((String) url).getPath());
            }
        }
    }

    private static HttpServer bind(int port) throws IOException {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (java.net.BindException e) {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
    }

    /** Contracts of the orgs, signed in the period, flagged with the risk type of the address:
     * {details: {contract_list: [{contract_id, counterparty_id, counterparty_type, risk_score, conclusion, risk_level}]},
     * contract_ids: [...]}. */
    private static void risk(HttpExchange ex) throws IOException {
        JSONObject body = JSON.parseObject(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
        String type = ex.getRequestURI().getPath().substring("/risk/".length());
        QFilter filter = new QFilter("risktype", "=", type);
        JSONArray orgs = body.getJSONArray("orgs");
        if (orgs != null) {
            List<Long> ids = new ArrayList<>();
            orgs.forEach(o -> ids.add(Long.valueOf(String.valueOf(o))));
            filter.and(new QFilter("org", "in", ids));
        }
        JSONArray period = body.getJSONArray("period");
        if (period != null && period.size() == 2) {
            Date from = Store.parseDate(period.getString(0));
            Date to = Store.parseDate(period.getString(1));
            filter.and(new QFilter("biztime", ">=", from)).and(new QFilter("biztime", "<=", to));
        }
        JSONArray list = new JSONArray();
        JSONArray ids = new JSONArray();
        for (DynamicObject c : Query.find("mscon_contract", filter.toArray(), "billno", -1)) {
            JSONObject item = new JSONObject(true);
            item.put("contract_id", String.valueOf(c.getPkValue()));
            item.put("counterparty_id", String.valueOf(c.getLong("counterparty")));
            item.put("counterparty_type", c.getString("counterpartytype"));
            item.put("risk_score", c.getBigDecimal("riskscore"));
            item.put("conclusion", c.getString("riskdesc"));
            item.put("risk_level", c.getString("risklevel"));
            list.add(item);
            ids.add(String.valueOf(c.getPkValue()));
        }
        JSONObject details = new JSONObject();
        details.put("contract_list", list);
        JSONObject reply = new JSONObject(true);
        reply.put("details", details);
        reply.put("contract_ids", ids);
        send(ex, reply.toJSONString());
    }

    /** The address of a contract's graph page: {contract_id, direction} in, the page's URL out. */
    private static void graph(HttpExchange ex) throws IOException {
        JSONObject body = JSON.parseObject(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
        send(ex, "http://127.0.0.1:" + server.getAddress().getPort() + "/graph/view?contract=" + body.getString("contract_id")
            + "&direction=" + body.getString("direction"));
    }

    private static void send(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
