/*
 * Rejects requests whose path reaches internal or documentation endpoints before Zuul routes them.
 * run normalizes the request URI with normalizePath, then substring-matches it against each
 * blocked fragment. On a hit it writes a 403 plain-text response into the shared RequestContext,
 * stops forwarding and sets a context flag.
 */
package com.eltavel.zuul.filter;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
public class ResourceAccessFilter extends ZuulFilter {
    private static final Logger log = LoggerFactory.getLogger(ResourceAccessFilter.class);

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        // Pre filters run in ascending order, so this one runs before pre filters with higher
        // values.
        return -5;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public Object run() throws ZuulException {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        String requestURI = request.getRequestURI();
        log.info("ResourceAccessFilter_requestURI: {}", requestURI);
        // Internal and documentation endpoints that must not be reachable through the gateway
        String[] pathsToMatch = {"/druid/weburi.json", "/v2/api-docs", "/swagger-resources", "/swagger-ui.html", "/actuator"};
        String normalizedPath = normalizePath(requestURI);
        for (String path : pathsToMatch) {
            // Substring matching also catches prefixed paths such as "/api/actuator/health".
            if (normalizedPath.contains(path)) {
                ctx.setResponseStatusCode(HttpServletResponse.SC_FORBIDDEN);
                ctx.addZuulResponseHeader("Content-Type", "text/plain;charset=UTF-8");
                ctx.setResponseBody("You do not have permission to access this resource.");
                // Skips the backend call; the 403 status and body set above still go to the
                // client.
                ctx.setSendZuulResponse(false);
                ctx.set("resource_access_filter_flag", true);
                return null;
            }
        }
        return null;
    }

    private static String normalizePath(String uri) {
        String path = uri == null ? "" : uri;
        // Decodes up to three times to undo layered encoding, e.g. "%2561ctuator" becomes
        // "%61ctuator", then "actuator".
        for (int i = 0; i < 3 && path.indexOf('%') >= 0; i++) {
            try {
                // A '+' becomes %2B so it is not decoded to a space, and a stray '%' becomes %25
                // so decoding does not throw.
                String escaped = path.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                path = URLDecoder.decode(escaped, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                break;
            }
        }
        // Strips ";..." segments up to the next slash and lowercases, so "/Actuator;x=1/env"
        // becomes "/actuator/env".
        return path.replace('\\', '/').replaceAll(";[^/]*", "").toLowerCase(Locale.ROOT);
    }
}
