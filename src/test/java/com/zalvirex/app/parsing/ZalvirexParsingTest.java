/*
 * Serves one fixed JSON reply from a local HttpServer and checks how the two list parsers handle
 * entries whose GroupId is missing or not a number. The list holds four entries: 7 "First", one
 * without an id, "x" "BadId" and 8 "Last". The logged-in parser skips the two bad entries, while
 * the nearby parser stops at the first bad entry. The server is started before each test and
 * stopped after it, together with the system property that points at it.
 */
package com.zalvirex.app.parsing;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zalvirex.app.models.MainGroupListBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The list parsing against a server answering crafted JSON. */
@RunWith(RobolectricTestRunner.class)
public class ZalvirexParsingTest {

    private HttpServer server;

    /**
     * groupId is inserted as the first key with its trailing comma; passing "" omits GroupId from
     * the entry.
     */
    private static String group(String groupId, String name) {
        return "{" + groupId + "\"GroupName\":\"" + name + "\",\"Image\":\"\",\"Latitude\":\"52.5\","
                + "\"Longitude\":\"13.4\",\"StartTime\":\"/Date(1400000000000)/\",\"Hours\":\"10\","
                + "\"UserId\":\"1\",\"Private\":false,\"Question\":\"\",\"Answer\":\"\","
                + "\"Messages\":\"0\",\"Users\":\"1\"}";
    }

    @Before
    public void startServer() throws Exception {
        String entries = "[" + group("\"GroupId\":7,", "First") + "," + group("", "NoId") + ","
                + group("\"GroupId\":\"x\",", "BadId") + "," + group("\"GroupId\":8,", "Last") + "]";
        byte[] body = ("{\"response\":{\"success\":true,\"message\":\"\",\"result\":" + entries + "}}")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port on the loopback address; a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets the same body, whatever the path; the request body is read in
            // full before answering.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The property carries the chosen port and is cleared in stopServer, so later tests do not
        // see it.
        System.setProperty("zalvirex.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
        System.clearProperty("zalvirex.server.url");
    }

    @Test
    public void withLoginSkipsEntriesWithoutIdNearbyStopsAtThem() {
        List<MainGroupListBean> mine = ZalvirexParsing.getMainListDataWithLogin(
                RuntimeEnvironment.getApplication(), 52.5, 13.4, "1");
        // Two of four remain because the entries without an id and with "x" are skipped.
        assertEquals(2, mine.size());
        assertEquals(7, mine.get(0).getGroupId());
        assertEquals("Last", mine.get(1).getGroupName());
        // The timestamp is the number inside the /Date(...)/ string.
        assertEquals(1400000000000L, mine.get(1).getTimeStamp());

        List<MainGroupListBean> nearby = ZalvirexParsing.getMainListData(RuntimeEnvironment.getApplication(), 52.5, 13.4);
        // Only "First" remains: parsing ends at the entry without an id, so "Last" is never
        // reached.
        assertEquals(1, nearby.size());
        assertEquals("First", nearby.get(0).getGroupName());
        assertEquals(1400000000000L, nearby.get(0).getTimeStamp());
    }
}
