/*
 * Drives the /ignore endpoints over HTTP against the running application. It checks that each
 * whitelist change reaches both the ignore_url table and the matching Redis key, and that login
 * issues a token only for the right password. Requests go out as form posts, and answers are
 * parsed as BaseResponse JSON.
 */
package com.eltavel.zuul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eltavel.zuul.utils.RedisUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IgnoreControllerTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    StringRedisTemplate redis;

    /**
     * params alternate between name and value, so an odd count fails on the last pair. The
     * relative path is resolved against the random port.
     */
    JSONObject post(String path, String... params) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        return JSON.parseObject(rest.postForObject(path, form, String.class));
    }

    @Test
    void entriesKeepRowAndRedisKeyTogether() {
        // Both stores are cleared so that the counts and keys below start from nothing.
        jdbc.update("DELETE FROM ignore_url");
        redis.delete(redis.keys("cloud_*"));
        assertEquals("1", post("/ignore/add", "name", "/cloud/a/b", "status", "1").getString("code"));
        assertEquals("1", post("/ignore/add", "name", "10.0.0.9", "status", "2").getString("code"));
        assertEquals("/cloud/a/b", RedisUtil.get("cloud_url_cloud_b"));
        assertEquals("10.0.0.9", RedisUtil.get("cloud_ip_10.0.0.9"));
        // The same name under status 1 is still refused, so duplicates are checked by name
        // whatever the status.
        assertEquals("已有数据,请勿重复添加!", post("/ignore/add", "name", "10.0.0.9", "status", "1").getString("msg"));

        JSONArray urls = JSON.parseObject(rest.getForObject("/ignore/list?status=1", String.class)).getJSONArray("data");
        // Only the URL entry has status 1, so the list holds exactly one row.
        assertEquals(1, urls.size());
        Long id = urls.getJSONObject(0).getLong("id");
        assertEquals("/cloud/a/b", urls.getJSONObject(0).getString("name"));

        post("/ignore/update", "id", id.toString(), "name", "/cloud/c/d");
        // Renaming moves the key: cloud_url_cloud_b goes, and cloud_url_cloud_d, built from the
        // first and last segments of /cloud/c/d, appears.
        assertNull(RedisUtil.get("cloud_url_cloud_b"));
        assertEquals("/cloud/c/d", RedisUtil.get("cloud_url_cloud_d"));
        assertEquals("/cloud/c/d", jdbc.queryForObject("SELECT name FROM ignore_url WHERE id = ?", String.class, id));

        post("/ignore/delete", "id", id.toString());
        assertNull(RedisUtil.get("cloud_url_cloud_d"));
        // The IP row remains, so one row is left after the delete.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM ignore_url", Integer.class));
    }

    @Test
    void onlyTheAdminGetsAToken() {
        JSONObject login = post("/ignore/login", "userName", "gateway-admin", "password", "<PASSWORD>");
        // The issued token must equal the value stored under the Redis key byh.
        assertEquals(RedisUtil.get("byh"), login.getJSONObject("data").getString("token"));
        // A wrong password returns the error message instead of data.
        assertEquals("用户名或者密码错误", post("/ignore/login", "userName", "gateway-admin", "password", "x").getString("msg"));
    }
}
