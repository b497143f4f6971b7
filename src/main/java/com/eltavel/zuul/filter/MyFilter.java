package com.eltavel.zuul.filter;

import com.alibaba.fastjson.JSON;
import com.eltavel.zuul.config.RequestWrapper;
import com.eltavel.zuul.dao.TokenJson;
import com.eltavel.zuul.service.IgnoreService;
import com.eltavel.zuul.utils.RedisUtil;
import com.ebaiyihui.framework.response.BaseResponse;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Lets whitelisted URLs and IPs through; any other request needs a token that the auth URL knows,
 * and is then logged.
 */
@Component
public class MyFilter extends ZuulFilter {

    private static final Logger log = LoggerFactory.getLogger(MyFilter.class);

    @Autowired
    private IgnoreService ignoreService;

    @Value("${cloudDoctorAuthUrl}")
    private String cloudDoctorAuthUrl;

    private final RestTemplate restTemplate = new RestTemplate();

    @Override
    public String filterType() {
        return "pre";
    }

    /**
     * After Zuul's request wrappers (order -2 and -1), so the body can be read again.
     */
    @Override
    public int filterOrder() {
        return 0;
    }

    @Override
    public boolean shouldFilter() {
        return !RequestContext.getCurrentContext().containsKey("resource_access_filter_flag");
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        String uri = request.getRequestURI();
        // Keys built as IgnoreServiceImpl builds them.
        String first = StringUtils.substringBefore(StringUtils.substringAfter(uri, "/"), "/");
        String last = StringUtils.substringAfterLast(uri, "/");
        if (RedisUtil.get("cloud_url_" + first + "_" + last) != null
                || RedisUtil.get("cloud_ip_" + getIpAddress(request)) != null) {
            return null;
        }
        String token = request.getHeader("token");
        TokenJson tokenJson = null;
        if (StringUtils.isNotBlank(token)) {
            try {
                tokenJson = restTemplate.getForObject(cloudDoctorAuthUrl + "?token={token}", TokenJson.class, token);
            } catch (HttpClientErrorException e) {
                log.info("token校验失败--->{}", e.getStatusCode());
            }
        }
        if (tokenJson == null) {
            ctx.setSendZuulResponse(false);
            ctx.setResponseStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
            ctx.addZuulResponseHeader("Content-Type", "application/json;charset=UTF-8");
            ctx.setResponseBody(JSON.toJSONString(BaseResponse.error("token无效,请重新登录")));
            return null;
        }
        // The request is recycled once answered, so loggingStored gets a copy it can read on its
        // own thread.
        RequestContext logContext = new RequestContext();
        logContext.setRequest(new RequestWrapper(request));
        ignoreService.loggingStored(tokenJson, logContext, cloudDoctorAuthUrl);
        return null;
    }

    /**
     * The first address of X-Forwarded-For, else the remote address.
     */
    public static String getIpAddress(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            return StringUtils.substringBefore(forwarded, ",").trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * The query string of a GET request, else "".
     */
    public static String getParamOfMethodGet(HttpServletRequest request) {
        if ("GET".equalsIgnoreCase(request.getMethod()) && request.getQueryString() != null) {
            return request.getQueryString();
        }
        return "";
    }

    /**
     * Turns a form body such as "a=1&b=2" into the JSON text {"a":"1","b":"2"}, keys in order.
     */
    public static String convertParam(String param) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : StringUtils.split(param, '&')) {
            map.put(StringUtils.substringBefore(pair, "="), StringUtils.substringAfter(pair, "="));
        }
        return JSON.toJSONString(map);
    }
}
