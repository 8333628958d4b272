/*
 * Client for a pull-style task exchange over HTTP: login obtains a token, pullTask fetches a task
 * with it, pullFinish acknowledges that task, and logout ends the session. Each method builds a
 * small map with a timestamp, serialises it to JSON, URL-encodes it into "method=...&request=..."
 * and sends it through HttpClient along with conCode and opeCode. The reply is wrapped in an
 * OutParam whose status is 1 only when the reply's success field reads "true". The token from
 * login feeds every later call, and pullTask's taskId feeds pullFinish, so calls must follow that
 * order.
 */
package cn.gallenex.pull;

import cn.gallenex.pojo.OutParam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PullUtil {
    /**
     * Endpoint for every call; its scheme decides between POST and GET in each method.
     */
    private String url;
    private String conCode;
    private String opeCode;

    public PullUtil(String url,String conCode) {
        this.url = url;
        this.conCode = conCode;
        String []urlParts = url.split("/");
        if(urlParts.length>3){
            this.opeCode = urlParts[3];
        }
    }

    public OutParam login(String systemCode, String integrationKey) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("systemCode", systemCode);
        map.put("integrationKey", integrationKey);
        map.put("force", "true");
        // Milliseconds since the epoch, so each request carries a fresh value.
        map.put("timestamp", System.currentTimeMillis() + "");
        String params = null;
        try {
            params = "method=login&request=" + URLEncoder.encode(JSON.toJSONString(map), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String json = "";
        try {
            // URLs starting with "https" send the encoded parameters as a POST body; any other URL
            // gets them appended after "?" and is fetched with GET.
            if(url.startsWith("https")){
                json = new HttpClient(conCode,opeCode).postJson(url, params);
            }else{
                json = new HttpClient(conCode,opeCode).getJson(url + "?" + params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        OutParam outParam = new OutParam();
        outParam.setStatus(0);
        // json is still empty when sending threw, because the catch above only prints; status then
        // stays 0.
        if (!json.equals("")) {
            JSONObject jsonObject = JSONObject.parseObject(json);
            // String.valueOf accepts both a JSON boolean true and the string "true"; a missing key
            // becomes "null" and fails the check.
            if ("true".equals(String.valueOf(jsonObject.get("success")))) {
                outParam.setData(jsonObject.get("schemas"));
                outParam.setStatus(1);
                // This token is what pullTask, pullFinish and logout expect as their tokenId.
                outParam.setTokenId((String)jsonObject.get("tokenId"));
            }
        }
        return outParam;
    }

    public OutParam pullTask(String tokenId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("tokenId", tokenId);
        map.put("timestamp", System.currentTimeMillis() + "");
        String params = null;
        try {
            params = "method=pullTask&request=" + URLEncoder.encode(JSON.toJSONString(map), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String json = "";
        try {
            if(url.startsWith("https")){
                json = new HttpClient(conCode,opeCode).postJson(url, params);
            }else{
                json = new HttpClient(conCode,opeCode).getJson(url + "?" + params);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        OutParam outParam = new OutParam();
        outParam.setStatus(0);
        // A non-empty reply whose success is not "true" keeps status 0 and, unlike an empty reply,
        // does not trigger logout.
        if (!json.equals("")) {
            JSONObject jsonObject = JSONObject.parseObject(json);
            if ("true".equals(String.valueOf(jsonObject.get("success")))) {
                // An absent data field falls back to "{}", giving an empty object; objectType and
                // effectOn from the top level are then added before it is serialised back to a
                // string.
                JSONObject jsonObjectData = JSONObject.parseObject(String.valueOf(jsonObject.getOrDefault("data", "{}")));
                jsonObjectData.put("objectType", jsonObject.get("objectType"));
                jsonObjectData.put("effectOn", jsonObject.get("effectOn"));
                outParam.setData(jsonObjectData.toJSONString());
                outParam.setStatus(1);
                outParam.setTokenId(tokenId);
                // The taskId must be passed to pullFinish to acknowledge this task.
                outParam.setTaskId((String)jsonObject.get("taskId"));
            }
        } else {
            // no response: end the session and report status 2
            logout(tokenId);
            outParam.setStatus(2);
        }
        return outParam;
    }

    public OutParam pullFinish(String tokenId, String taskId, String guid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("taskId", taskId);
        map.put("tokenId", tokenId);
        map.put("guid", guid);
        // Every acknowledgement reports success as "true"; no failure variant is built here.
        map.put("success", "true");
        map.put("timestamp", System.currentTimeMillis() + "");
        String params = null;
        try {
            params = "method=pullFinish&request=" + URLEncoder.encode(JSON.toJSONString(map), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String json = "";
        try {
            if(url.startsWith("https")){
                json = new HttpClient(conCode,opeCode).postJson(url, params);
            }else{
                json = new HttpClient(conCode,opeCode).getJson(url + "?" + params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        OutParam outParam = new OutParam();
        outParam.setStatus(0);
        if (!json.equals("")) {
            JSONObject jsonObject = JSONObject.parseObject(json);
            if ("true".equals(String.valueOf(jsonObject.get("success")))) {
                // Only status and the echoed token are set; no data is read from the reply.
                outParam.setStatus(1);
                outParam.setTokenId(tokenId);
            }
        }
        return outParam;
    }

    public OutParam logout(String tokenId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("tokenId", tokenId);
        map.put("timestamp", System.currentTimeMillis() + "");
        String params = null;
        try {
            params = "method=logout&request=" + URLEncoder.encode(JSON.toJSONString(map), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String json = "";
        try {
            if(url.startsWith("https")){
                json = new HttpClient(conCode, opeCode).postJson(url, params);
            }else {
                json = new HttpClient(conCode, opeCode).getJson(url + "?" + params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        OutParam outParam = new OutParam();
        outParam.setStatus(0);
        if (!json.equals("")) {
            JSONObject jsonObject = JSONObject.parseObject(json);
            if ("true".equals(String.valueOf(jsonObject.get("success")))) {
                // Status alone signals the result; the reply carries nothing else used here.
                outParam.setStatus(1);
            }
        }
        return outParam;
    }
}
