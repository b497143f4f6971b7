package com.eltavel.zuul.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

/**
 * Reads the body of the wrapped request once, as text; an empty or unreadable body is "".
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    private static final Logger log = LoggerFactory.getLogger(RequestWrapper.class);

    private String body = "";

    public RequestWrapper(HttpServletRequest request) {
        super(request);
        try {
            this.body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("读取请求体异常： " + e.getMessage());
        }
    }

    public String getBody() {
        return this.body;
    }
}
