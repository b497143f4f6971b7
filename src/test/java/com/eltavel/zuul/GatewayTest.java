package com.eltavel.zuul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavel.zuul.config.AuthorityConfig;
import com.eltavel.zuul.utils.RedisUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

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
     * The routed backend: answers the path and query it received.
     */
    @DynamicPropertySource
    static void cloud(DynamicPropertyRegistry registry) throws IOException {
        HttpServer cloud = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cloud.createContext("/", exchange -> {
            byte[] answer = ("routed " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        cloud.start();
        registry.add("zuul.routes.cloud.url", () -> "http://localhost:" + cloud.getAddress().getPort());
    }

    ResponseEntity<String> get(String path, HttpHeaders headers) {
        URI uri = URI.create("http://localhost:" + port + path);
        return rest.exchange(new RequestEntity<>(headers, HttpMethod.GET, uri), String.class);
    }

    @Test
    void startUpLoadsEachKindOnlyWhenRedisHasNoneOfIt() {
        redis.delete(redis.keys("*"));
        jdbc.update("DELETE FROM ignore_url");
        jdbc.update("INSERT INTO ignore_url (name, status, app_code) VALUES (?, 1, 'cloud'), (?, 2, 'cloud')",
                "/cloud/a/b", "10.0.0.9");
        RedisUtil.set("cloud_ip_kept", "kept");
        authorityConfig.init();
        assertEquals("/cloud/a/b", RedisUtil.get("cloud_url_cloud_b"));
        assertNull(RedisUtil.get("cloud_ip_10.0.0.9"));

        RedisUtil.delete("cloud_ip_kept");
        authorityConfig.init();
        assertEquals("10.0.0.9", RedisUtil.get("cloud_ip_10.0.0.9"));
    }

    @Test
    void lockIsRefusedUntilItExpires() throws InterruptedException {
        redis.delete("test_lock");
        assertTrue(RedisUtil.getLock("test_lock", 1L));
        assertFalse(RedisUtil.getLock("test_lock", 1L));
        Thread.sleep(1500);
        assertTrue(RedisUtil.getLock("test_lock", 1L));
    }

    @Test
    void internalPathsAreRefusedInAnyForm() {
        for (String path : new String[] {"/cloud/actuator/env", "/cloud/%2561ctuator", "/cloud/v2;a=b/api-docs",
                "/cloud/SWAGGER-UI.HTML"}) {
            ResponseEntity<String> response = get(path, new HttpHeaders());
            assertEquals(403, response.getStatusCodeValue(), path);
            assertEquals("You do not have permission to access this resource.", response.getBody());
        }
        assertEquals("routed /cloud/x?a=1", get("/cloud/x?a=1", new HttpHeaders()).getBody());
    }
}
