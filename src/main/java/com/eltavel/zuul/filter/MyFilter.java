package com.eltavel.zuul.filter;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class MyFilter {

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
