/*
 * Runs the whole gateway on a random port against a small local HTTP server that plays both the
 * routed cloud service and the token check. The database, Redis and AuthorityConfig come from the
 * application context. The tests cover loading whitelist entries into Redis at start-up, the Redis
 * lock, refusal of internal paths, the token check with its URL and IP whitelist, and the
 * operation log sent for each authorised request. The tests share one context and one Redis, so
 * several of them first clear keys or rows.
 */
package com.eltavel.zuul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eltavel.zuul.config.AuthorityConfig;
import com.eltavel.zuul.enums.Constants;
import com.eltavel.zuul.utils.RedisUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.StreamUtils;

/**
 * A real server on a random port makes requests pass through the servlet container and the Zuul
 * filters.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayTest {

    @LocalServerPort
    int port;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    AuthorityConfig authorityConfig;

    /**
     * Static because the static fake server handler adds each log body to it. The blocking queue
     * lets tests poll with a timeout for records that may arrive after the response.
     */
    static final BlockingQueue<String> operationLogs = new LinkedBlockingQueue<>();

    /**
     * The cloud: knows the token "t1", keeps the operation-log records it gets, and answers any
     * other path with the path and query it received.
     */
    @DynamicPropertySource
    static void cloud(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A single context on "/" catches every path, so routed requests and both special paths
        // all land here.
        cloud.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            String answer = "routed " + exchange.getRequestURI();
            if (path.equals("/cloud/doctoruser/auth/token")) {
                // Only the exact query token=t1 counts as known. Anything else, including extra
                // parameters, gets 401 with an empty JSON object.
                boolean known = "token=t1".equals(exchange.getRequestURI().getQuery());
                status = known ? 200 : 401;
                // The known answer fills both fields of TokenJson.
                answer = known ? "{\"name\":\"Li\",\"accountNo\":\"13800000000\"}" : "{}";
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if (path.equals("/" + Constants.LOGGING_STORED_URL)) {
                // The log body is stored as received, and the handler still answers 200 with the
                // echo text.
                operationLogs.add(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is counted in bytes, not characters, so non-ASCII text in the echo is
            // framed correctly.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        cloud.start();
        String url = "http://localhost:" + cloud.getAddress().getPort();
        // These values are resolved before the context starts, so the cloud route and the auth URL
        // point at this server's real port.
        registry.add("zuul.routes.cloud.url", () -> url);
        registry.add("cloudDoctorAuthUrl", () -> url + "/cloud/doctoruser/auth/token");
    }

    /**
     * Passing a URI sends the path exactly as written, with percent escapes intact, instead of
     * letting a URL template encode it again.
     */
    ResponseEntity<String> get(String path, HttpHeaders headers) {
        URI uri = URI.create("http://localhost:" + port + path);
        return rest.exchange(new RequestEntity<>(headers, HttpMethod.GET, uri), String.class);
    }

    static HttpHeaders headers(String name, String value) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(name, value);
        return headers;
    }

    @Test
    void startUpLoadsEachKindOnlyWhenRedisHasNoneOfIt() {
        // Removes every Redis key so that start-up loading sees a known state.
        redis.delete(redis.keys("*"));
        jdbc.update("DELETE FROM ignore_url");
        jdbc.update("INSERT INTO ignore_url (name, status, app_code) VALUES (?, 1, 'cloud'), (?, 2, 'cloud')",
                "/cloud/a/b", "10.0.0.9");
        // One existing IP key makes init treat the IP kind as present, so it skips IPs but still
        // loads URLs, which have no key yet.
        RedisUtil.set("cloud_ip_kept", "kept");
        authorityConfig.init();
        // The URL key is built from the first and last path segments, so /cloud/a/b gives
        // cloud_url_cloud_b.
        assertEquals("/cloud/a/b", RedisUtil.get("cloud_url_cloud_b"));
        assertNull(RedisUtil.get("cloud_ip_10.0.0.9"));

        // With no IP key left, a second init loads the IP entry.
        RedisUtil.delete("cloud_ip_kept");
        authorityConfig.init();
        assertEquals("10.0.0.9", RedisUtil.get("cloud_ip_10.0.0.9"));
    }

    @Test
    void lockIsRefusedUntilItExpires() throws Exception {
        // Deleting first keeps a lock left from an earlier run from failing the first attempt.
        redis.delete("test_lock");
        assertTrue(RedisUtil.getLock("test_lock", 1L));
        assertFalse(RedisUtil.getLock("test_lock", 1L));
        // Sleeping past the one-second expiry shows that the lock lapses on its own.
        Thread.sleep(1500);
        assertTrue(RedisUtil.getLock("test_lock", 1L));

        redis.delete("test_lock");
        // Eight threads wait on the latch and then try at once. Exactly one must win, which checks
        // that taking the lock is atomic in Redis.
        CountDownLatch start = new CountDownLatch(1);
        List<Future<Boolean>> tries = new ArrayList<>();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (int i = 0; i < 8; i++) {
            tries.add(pool.submit(() -> {
                start.await();
                return RedisUtil.getLock("test_lock", 5L);
            }));
        }
        start.countDown();
        int holders = 0;
        for (Future<Boolean> attempt : tries) {
            holders += attempt.get() ? 1 : 0;
        }
        pool.shutdown();
        assertEquals(1, holders);
    }

    @Test
    void internalPathsAreRefusedInAnyForm() {
        // Each path reaches an internal endpoint in a different form: directly, double
        // percent-encoded, with a path parameter, and in upper case. Each one must get 403 and the
        // fixed message.
        for (String path : new String[] {"/cloud/actuator/env", "/cloud/%2561ctuator", "/cloud/v2;a=b/api-docs",
                "/cloud/SWAGGER-UI.HTML"}) {
            ResponseEntity<String> response = get(path, new HttpHeaders());
            assertEquals(403, response.getStatusCodeValue(), path);
            assertEquals("You do not have permission to access this resource.", response.getBody());
        }
    }

    @Test
    void tokenIsCheckedUnlessUrlOrIpIsWhitelisted() {
        // Only the cloud_* whitelist keys are cleared, and other keys stay in place.
        redis.delete(redis.keys("cloud_*"));
        // A missing token header and an unknown token both get 401 without reaching the cloud.
        assertEquals(401, get("/cloud/x", new HttpHeaders()).getStatusCodeValue());
        ResponseEntity<String> unknown = get("/cloud/x", headers("token", "t2"));
        assertEquals(401, unknown.getStatusCodeValue());
        assertEquals("token无效,请重新登录", JSON.parseObject(unknown.getBody()).getString("msg"));

        // /cloud/y/x also maps to cloud_url_cloud_x, since only the first and last segments count,
        // so that path passes without a token.
        RedisUtil.set("cloud_url_cloud_x", "/cloud/x");
        assertEquals("routed /cloud/y/x", get("/cloud/y/x", new HttpHeaders()).getBody());
        RedisUtil.set("cloud_ip_10.0.0.7", "10.0.0.7");
        assertEquals("routed /cloud/z", get("/cloud/z", headers("X-Forwarded-For", "10.0.0.7, 10.0.0.8")).getBody());
        // Whitelisted and refused requests send no operation log.
        assertTrue(operationLogs.isEmpty());
    }

    @Test
    void knownTokenIsRoutedAndLogged() throws InterruptedException {
        redis.delete(redis.keys("cloud_*"));
        // The echo shows that the path and the still-encoded query reach the cloud unchanged.
        assertEquals("routed /cloud/x?a=1&b=%E4%BD%A0", get("/cloud/x?a=1&b=%E4%BD%A0", headers("token", "t1")).getBody());
        // Waits up to ten seconds because the record may arrive after the response.
        JSONObject record = JSON.parseObject(operationLogs.poll(10, TimeUnit.SECONDS));
        assertEquals("Li", record.getString("name"));
        // The log carries the token holder's account number under the key phone.
        assertEquals("13800000000", record.getString("phone"));
        assertEquals("/cloud/x", record.getString("reqUrl"));
        // The logged parameters are the decoded query string.
        assertEquals("a=1&b=你", record.getString("reqParams"));

        HttpHeaders form = headers("token", "t1");
        form.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        rest.postForEntity("http://localhost:" + port + "/cloud/form", new HttpEntity<>("a=1&b=2", form), String.class);
        record = JSON.parseObject(operationLogs.poll(10, TimeUnit.SECONDS));
        assertEquals("/cloud/form", record.getString("reqUrl"));
        // A form POST is logged with its body turned into a JSON object, with keys in their
        // original order.
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", record.getString("reqParams"));
    }
}
