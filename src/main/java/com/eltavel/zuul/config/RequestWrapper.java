/*
 * Takes a snapshot of an incoming servlet request so that it can be read later, apart from the
 * container. The constructor copies the request line, addresses, content type and each header into
 * fields, and drains the body into a string. The overridden getters then answer from these copies.
 * getInputStream replays the stored body as UTF-8 bytes on every call, so code that reads the
 * stream sees the same body each time.
 */
package com.eltavel.zuul.config;

import com.netflix.zuul.http.ServletInputStreamWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.util.StreamUtils;

/**
 * Reads the body of the wrapped request once, as text ("" when empty or unreadable), and keeps the
 * method, URI, query string, addresses and headers with it, so the copy can still be read on another
 * thread after the container has recycled the original request.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    private static final Logger log = LoggerFactory.getLogger(RequestWrapper.class);

    private final String method;

    private final String requestURI;

    private final String queryString;

    private final String remoteAddr;

    private final String contentType;

    /**
     * The map is case-insensitive, so getHeader("TOKEN") finds a header sent as "token". It keeps
     * only the first value of each name, because getHeader returns one value.
     */
    private final Map<String, String> headers = new LinkedCaseInsensitiveMap<>();

    /**
     * Starts as "", so the body stays empty when reading the stream throws.
     */
    private String body = "";

    public RequestWrapper(HttpServletRequest request) {
        super(request);
        this.method = request.getMethod();
        this.requestURI = request.getRequestURI();
        this.queryString = request.getQueryString();
        this.remoteAddr = request.getRemoteAddr();
        this.contentType = request.getContentType();
        // getHeaders and getHeaderNames are not overridden, so only getHeader answers from this
        // copy.
        for (String name : Collections.list(request.getHeaderNames())) {
            this.headers.put(name, request.getHeader(name));
        }
        try {
            // Reading drains the wrapped request's stream, which is why getInputStream below must
            // serve the stored copy instead.
            this.body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("读取请求体异常： " + e.getMessage());
        }
    }

    public String getBody() {
        return this.body;
    }

    @Override
    public ServletInputStream getInputStream() {
        // A fresh stream is built on each call, so the body can be read any number of times.
        return new ServletInputStreamWrapper(this.body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getMethod() {
        return this.method;
    }

    @Override
    public String getRequestURI() {
        return this.requestURI;
    }

    @Override
    public String getQueryString() {
        return this.queryString;
    }

    @Override
    public String getRemoteAddr() {
        return this.remoteAddr;
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public String getHeader(String name) {
        return this.headers.get(name);
    }
}
