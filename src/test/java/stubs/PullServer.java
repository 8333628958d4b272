// Stand-in for the identity server's pull interface, serving the data of stubs/pull-server.json.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

public class PullServer {
    /**
     * Each call reloads the JSON resource, so every server has its own task list and token set.
     * Port 0 binds a free port.
     */
    public static HttpServer start(int port, boolean https) throws Exception {
        JSONObject config = JSON.parseObject(PullServer.class.getResourceAsStream("/stubs/pull-server.json"), JSONObject.class);
        JSONArray tasks = config.getJSONArray("tasks");
        for (int i = 0; i < tasks.size(); i++) {
            // Tasks are numbered "1", "2", … as strings, so pullFinish can compare them with the
            // taskId string from the request.
            tasks.getJSONObject(i).put("taskId", String.valueOf(i + 1));
        }
        // Holds the tokens issued by login. It is shared by every request this server handles.
        Set<String> tokens = new HashSet<String>();
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        HttpServer server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (https) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        }
        server.createContext("/", exchange -> {
            // GET requests carry their parameters in the raw query. For POST the whole body
            // replaces the query.
            String query = exchange.getRequestURI().getRawQuery();
            if ("POST".equals(exchange.getRequestMethod())) {
                query = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            }
            JSONObject params = new JSONObject();
            for (String pair : query.split("&")) {
                // Each pair is split only at its first '=', so a value may itself contain '='.
                // Values are URL-decoded, keys are not.
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            String method = params.getString("method");
            // The request parameter is JSON text, and fastjson parses it into an object here.
            JSONObject request = params.getJSONObject("request");
            String tokenId = request.getString("tokenId");
            String taskId = request.getString("taskId");
            JSONObject answer = new JSONObject();
            boolean success = false;
            if ("login".equals(method)) {
                // Login succeeds only when both systemCode and integrationKey match the config.
                // Each success adds a new UUID token, so two logins leave two valid tokens.
                success = config.get("systemCode").equals(request.get("systemCode"))
                        && config.get("integrationKey").equals(request.get("integrationKey"));
                if (success) {
                    tokenId = UUID.randomUUID().toString();
                    tokens.add(tokenId);
                    answer.put("tokenId", tokenId);
                    answer.put("schemas", config.get("schemas"));
                }
            } else if ("pullTask".equals(method)) {
                // Returns the first remaining task with its taskId but does not remove it, so
                // repeated pulls give the same task until it is finished.
                success = tokens.contains(tokenId) && !tasks.isEmpty();
                if (success) {
                    answer.putAll(tasks.getJSONObject(0));
                }
            } else if ("pullFinish".equals(method)) {
                // Because of the short-circuit, nothing is removed for an unknown token. Finishing
                // an id that is already gone, such as "1" twice, fails.
                success = tokens.contains(tokenId) && tasks.removeIf(task -> taskId.equals(((JSONObject) task).get("taskId")));
                if (success) {
                    System.out.println("finished task " + taskId + ", guid " + request.getString("guid"));
                }
            } else if ("logout".equals(method)) {
                // Fails for a token that is unknown or already logged out.
                success = tokens.remove(tokenId);
            }
            // Every request gets a success flag, and an unknown method gets false.
            answer.put("success", success);
            // The status is always 200, and a length of 0 sends the body chunked.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(answer.toJSONString().getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the port, and any second argument turns on HTTPS. The bound port is printed,
        // which matters when 0 was given.
        System.out.println(start(Integer.parseInt(args[0]), args.length > 1).getAddress().getPort());
    }
}
