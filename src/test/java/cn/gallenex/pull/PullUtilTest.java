/*
 * Tests PullUtil against a local PullServer that is started anew for each test. The tests cover
 * login, pulling and finishing tasks, logout, failure cases and HTTPS. Each test gets a fresh
 * server, so tasks finished in one test are back in the next.
 */
package cn.gallenex.pull;

import cn.gallenex.pojo.OutParam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.PullServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class PullUtilTest {
    private HttpServer server;
    private PullUtil pullUtil;
    private String tokenId;

    private PullUtil start(boolean https) throws Exception {
        // Port 0 lets the system pick a free port, so the URL is built from the port that was
        // actually bound.
        server = PullServer.start(0, https);
        return new PullUtil((https ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + "/pull", "con");
    }

    @Before
    public void startAndLogin() throws Exception {
        pullUtil = start(false);
        // Every test starts with a valid token from a fresh login.
        tokenId = pullUtil.login("crm", "crm-key").getTokenId();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void login() {
        OutParam login = pullUtil.login("crm", "crm-key");
        assertEquals(1, login.getStatus());
        assertNotNull(login.getTokenId());
        assertNotNull(((JSONObject) login.getData()).get("TARGET_ACCOUNT"));
    }

    @Test
    public void pullTask() {
        OutParam task = pullUtil.pullTask(tokenId);
        assertEquals(1, task.getStatus());
        assertEquals("1", task.getTaskId());
        // Task data arrives as a JSON string, not a parsed object, so it is parsed here.
        JSONObject data = JSON.parseObject((String) task.getData());
        assertEquals("TARGET_ACCOUNT", data.get("objectType"));
        assertEquals("CREATED", data.get("effectOn"));
        assertEquals("alice", data.get("username"));
    }

    @Test
    public void pullFinishMovesOnToNextTask() {
        // Finishing task 1 removes it on the server, so the next pull returns task 2.
        assertEquals(1, pullUtil.pullFinish(tokenId, "1", "guid-1").getStatus());
        assertEquals("2", pullUtil.pullTask(tokenId).getTaskId());
    }

    @Test
    public void logoutEndsTheToken() {
        assertEquals(1, pullUtil.logout(tokenId).getStatus());
        // After logout the server no longer knows the token, so pullTask gets a refusal (0) and
        // not a connection failure (2).
        assertEquals(0, pullUtil.pullTask(tokenId).getStatus());
    }

    @Test
    public void wrongKeyOrNoAnswerFails() {
        OutParam login = pullUtil.login("crm", "wrong-key");
        assertEquals(0, login.getStatus());
        assertNull(login.getTokenId());
        // With the server stopped the call cannot connect, and PullUtil reports that as status 2.
        server.stop(0);
        assertEquals(2, pullUtil.pullTask(tokenId).getStatus());
    }

    @Test
    public void httpsPostsLoginAndPullTask() throws Exception {
        // The key store and trust store point at the same file, so the server presents that
        // certificate and the client trusts it. They are set before the HTTPS server builds its
        // default SSL context.
        for (String store : new String[] {"javax.net.ssl.keyStore", "javax.net.ssl.trustStore"}) {
            System.setProperty(store, getClass().getResource("/stubs/localhost.p12").getPath());
            System.setProperty(store + "Password", "changeit");
        }
        // The plain server from startAndLogin is stopped first. start then replaces the server
        // field, so stop shuts down the HTTPS one.
        server.stop(0);
        PullUtil https = start(true);
        assertEquals(1, https.pullTask(https.login("crm", "crm-key").getTokenId()).getStatus());
    }
}
