/*
 * Keeps whitelist rows in the database and mirrors each into Redis, where status 1 rows are URL
 * entries and status 2 rows are IP entries. Writes go to the mapper first and then to Redis
 * through the private set and del helpers, which derive the same key from a name and status as the
 * bulk loader getAll does. It also issues an admin token on login and, asynchronously, posts an
 * operation-log record built from the request's headers, client IP and parameters to a logging
 * endpoint.
 */
package com.eltavel.zuul.service.impl;

import com.alibaba.fastjson.JSON;
import com.eltavel.zuul.config.RequestWrapper;
import com.eltavel.zuul.dao.IgnoreMapper;
import com.eltavel.zuul.dao.IgnoreVo;
import com.eltavel.zuul.dao.LoginResVo;
import com.eltavel.zuul.dao.TokenJson;
import com.eltavel.zuul.enums.Constants;
import com.eltavel.zuul.filter.MyFilter;
import com.eltavel.zuul.service.IgnoreService;
import com.eltavel.zuul.utils.RedisUtil;
import com.ebaiyihui.framework.response.BaseResponse;
import com.netflix.zuul.context.RequestContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class IgnoreServiceImpl implements IgnoreService {

    private static final Logger log = LoggerFactory.getLogger(IgnoreServiceImpl.class);

    @Autowired
    private IgnoreMapper ignoreUrlMapper;

    /**
     * Scopes every mapper lookup, listing and insert in this class to one application code.
     */
    String appCode = "cloud";

    @Override
    public void getAll(Integer status) {

        List<String> all = ignoreUrlMapper.getAll(status, this.appCode);
        // Example: /abc/def/ghi gives first abc and last ghi, so the key is cloud_url_abc_ghi;
        // middle segments are dropped, so /abc/x/ghi maps to the same key, and a name with no
        // slash gives cloud_url__.
        if (status.equals(Constants.TYPE_ONE)) {
            all.forEach(e -> {
                String first = StringUtils.substringBefore(StringUtils.substringAfter(e, "/"), "/");
                String last = StringUtils.substringAfterLast(e, "/");
                String key = "cloud_url_" + first + "_" + last;
                RedisUtil.set(key, e);
            });
        }
        // Any status other than 1 or 2 reads rows but writes nothing to Redis.
        if (status.equals(Constants.TYPE_TWO)) {
            all.forEach(e -> {
                String key = "cloud_ip_" + e;
                RedisUtil.set(key, e);
            });
        }
    }

    @Override
    public List<IgnoreVo> getListByStatus(Integer status) {
        log.info("appCode==>{}", this.appCode);
        return ignoreUrlMapper.getListByStatus(status, this.appCode);
    }

    @Override
    public BaseResponse delete(Long id) {
        // The row is fetched before deletion because its name and status are needed afterwards to
        // derive the Redis key to remove.
        IgnoreVo ignoreVo = ignoreUrlMapper.getById(id);
        log.info("ignoreVo==>{}", JSON.toJSONString(ignoreVo));
        if (ignoreVo == null) {
            return BaseResponse.error("数据不存在!");
        }
        ignoreUrlMapper.delete(id);
        del(ignoreVo.getName(), ignoreVo.getStatus());
        return BaseResponse.success();
    }

    @Override
    public BaseResponse update(Long id, String name) {
        IgnoreVo ignoreVo = ignoreUrlMapper.getById(id);
        log.info("ignoreVo==>{}", JSON.toJSONString(ignoreVo));
        if (ignoreVo == null) {
            return BaseResponse.error("数据不存在!");
        }
        ignoreUrlMapper.update(id, name);
        // The old key is removed using the stored name, then a key for the new name is written
        // with the unchanged status; when both names derive the same key, the rewrite leaves it
        // present.
        del(ignoreVo.getName(), ignoreVo.getStatus());
        set(name, ignoreVo.getStatus());
        return BaseResponse.success();
    }

    @Override
    public BaseResponse add(String name, Integer status) {
        // Duplicates are checked by name within this application code only, not by status, so one
        // name cannot be both a URL and an IP entry.
        IgnoreVo byName = ignoreUrlMapper.getByName(name, this.appCode);
        if (byName == null) {
            IgnoreVo ignoreVo = new IgnoreVo();
            ignoreVo.setName(name);
            ignoreVo.setStatus(status);
            ignoreVo.setAppCode(this.appCode);
            // The row is inserted before the Redis key is set; a status other than 1 or 2 is
            // stored but gets no key.
            ignoreUrlMapper.insert(ignoreVo);
            set(name, ignoreVo.getStatus());
            return BaseResponse.success();
        }

        return BaseResponse.error("已有数据,请勿重复添加!");
    }

    private void set(String name, Integer status) {
        if (status.equals(Constants.TYPE_ONE)) {
            String first = StringUtils.substringBefore(StringUtils.substringAfter(name, "/"), "/");
            String last = StringUtils.substringAfterLast(name, "/");
            String key = "cloud_url_" + first + "_" + last;
            RedisUtil.set(key, name);
        }
        if (status.equals(Constants.TYPE_TWO)) {
            String key = "cloud_ip_" + name;
            RedisUtil.set(key, name);
        }
    }

    /**
     * Mirror of set(). Any key-format change must be made in all three places and in MyFilter.
     */
    private void del(String name, Integer status) {
        if (status.equals(Constants.TYPE_ONE)) {
            String first = StringUtils.substringBefore(StringUtils.substringAfter(name, "/"), "/");
            String last = StringUtils.substringAfterLast(name, "/");
            String key = "cloud_url_" + first + "_" + last;
            RedisUtil.delete(key);
        }
        if (status.equals(Constants.TYPE_TWO)) {
            String key = "cloud_ip_" + name;
            RedisUtil.delete(key);
        }
    }

    @Override
    public BaseResponse<LoginResVo> login(String userName, String password) {
        // Only one fixed credential pair is accepted.
        if (Objects.equals("gateway-admin", userName) && Objects.equals("<PASSWORD>", password)) {
            String token = UUID.randomUUID().toString();
            LoginResVo loginResVo = new LoginResVo();
            loginResVo.setToken(token);
            loginResVo.setUserName("gateway-admin");
            // Each successful login overwrites the single key byh, so only the most recent token
            // is held; the lifetime argument 4 is interpreted by RedisUtil.
            RedisUtil.set("byh", token, 4L);
            return BaseResponse.success(loginResVo);
        }
        return BaseResponse.error("用户名或者密码错误");
    }

    @Override
    @Async
    public void loggingStored(TokenJson tokenJson, RequestContext currentContext, String cloudDoctorAuthUrl) {
        HttpServletRequest request = currentContext.getRequest();

        RestTemplate restTemplate = new RestTemplate();

        String cloudUrl = StringUtils.substringBefore(cloudDoctorAuthUrl, "cloud");

        String loggingStoredUrl = cloudUrl + Constants.LOGGING_STORED_URL;

        Map map = new HashMap<>();
        String appCode = request.getHeader("appCode");
        String channelSource = request.getHeader("channelSource");
        String cloudAuth = request.getHeader("cloudAuth");
        String ipAddress = MyFilter.getIpAddress(request);
        String urlAddress = request.getRequestURI();
        RequestWrapper requestWrapper=new RequestWrapper(request);

        String param = "";
        //body
        String body = requestWrapper.getBody();
        log.info("body--->{}", JSON.toJSONString(body));
        //参数
        String getParam = MyFilter.getParamOfMethodGet(request);
        log.info("getParam--->{}", JSON.toJSONString(getParam));
        // A non-blank query string takes precedence over the body; if decoding fails the undecoded
        // value is kept.
        if (StringUtils.isNotBlank(getParam)) {
            param = getParam;
            log.info("get请求第一次："+param+"--------------------");
            try {
                param = URLDecoder.decode(param, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error("解码参数异常： " + e.getMessage());
            }
            log.info("get请求第二次："+param+"--------------------");
        } else {
            param = body;
            log.info("post请求第一次："+param+"--------------------");
            //Content-Type 为 application/x-www-form-urlencoded
            if (param.contains("=") && !param.contains(":")) {
                // Reached only for a body with an equals sign and no colon, treated as
                // form-encoded since a JSON body would contain a colon.
                param = MyFilter.convertParam(param);
                try {
                    param = URLDecoder.decode(param, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error("解码参数异常： " + e.getMessage());
                }
            }
            //Content-Type 为 multipart
            if (StringUtils.isNotBlank(request.getContentType())
                    && request.getContentType().contains("multipart")) {
                // Multipart bodies are never logged; this check comes after the form conversion,
                // so it overrides it.
                param = "";
            }
            log.info("post请求第二次："+param+"--------------------");
        }
        map.put("appCode", appCode);
        // The cloudAuth header is used when channelSource is absent.
        map.put("channelSource", channelSource != null ? channelSource : cloudAuth);
        map.put("ip", ipAddress);
        map.put("name", tokenJson.getName());
        map.put("phone", tokenJson.getAccountNo());
        map.put("reqUrl", urlAddress);
        map.put("reqParams", param);

        log.info("loggingStoredUrl-->{}", loggingStoredUrl);
        log.info("httpEntity--->{}", JSON.toJSONString(map));
        // The response body is read as a string and discarded.
        restTemplate.postForObject(loggingStoredUrl, map, String.class);
    }
}
