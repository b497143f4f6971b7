/*
 * At startup, checks Redis for whitelist keys and, when none of a kind exist, has IgnoreService
 * copy that kind from the database into Redis: URL entries under cloud_url_ keys, then IP entries
 * under cloud_ip_ keys. Each pass is decided on its own, so a Redis holding only IP keys still
 * gets its URL entries reloaded. A kind that already has keys is left untouched, so rows of that
 * kind added to the database since then are not loaded here.
 */
package com.eltavel.zuul.config;

import com.alibaba.fastjson.JSON;
import com.eltavel.zuul.enums.Constants;
import com.eltavel.zuul.service.IgnoreService;
import com.eltavel.zuul.utils.RedisUtil;

import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Makes Spring create the redisUtil bean before this one, so the static RedisUtil calls in init
 * run after that bean exists.
 */
@DependsOn("redisUtil")
@Configuration
public class AuthorityConfig {

    private static final Logger log = LoggerFactory.getLogger(AuthorityConfig.class);

    @Autowired
    private IgnoreService ignoreUrlService;

    /**
     * Separate from the appCode field in IgnoreServiceImpl; changing it here does not change which
     * rows the service loads.
     */
    private String appCode = "cloud";

    @PostConstruct
    public void init(){
        System.out.println("系统启动中。。。加载白名单");
        // Glob pattern matching any key that contains cloud_url_, so a single leftover key is
        // enough to skip the whole URL reload.
        String urlKey = "*cloud_url_*";
        Set<String> urlKeys = RedisUtil.getKeys(urlKey);
        log.info("urlKeys--->{}", JSON.toJSONString(urlKeys));
        if (urlKeys.isEmpty()) {
            log.info("----装填url白名单----");
            ignoreUrlService.getAll(Constants.TYPE_ONE);
        }
        String ipKey = "*cloud_ip_*";
        Set<String> ipKeys = RedisUtil.getKeys(ipKey);
        log.info("ipKeys--->{}", JSON.toJSONString(ipKeys));
        if (ipKeys.isEmpty()) {
            log.info("----装填ip白名单----");
            ignoreUrlService.getAll(Constants.TYPE_TWO);
        }
    }

    public IgnoreService getIgnoreUrlService() {
        return this.ignoreUrlService;
    }

    public String getAppCode() {
        return this.appCode;
    }

    public void setIgnoreUrlService(final IgnoreService ignoreUrlService) {
        this.ignoreUrlService = ignoreUrlService;
    }

    public void setAppCode(final String appCode) {
        this.appCode = appCode;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AuthorityConfig)) return false;
        final AuthorityConfig other = (AuthorityConfig) o;
        if (!other.canEqual(this)) return false;
        final Object this$ignoreUrlService = this.getIgnoreUrlService();
        final Object other$ignoreUrlService = other.getIgnoreUrlService();
        if (this$ignoreUrlService == null ? other$ignoreUrlService != null : !this$ignoreUrlService.equals(other$ignoreUrlService))
            return false;
        final Object this$appCode = this.getAppCode();
        final Object other$appCode = other.getAppCode();
        if (this$appCode == null ? other$appCode != null : !this$appCode.equals(other$appCode)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AuthorityConfig;
    }

    @Override
    public int hashCode() {
        // With both fields null the result is (1*59+43)*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $ignoreUrlService = this.getIgnoreUrlService();
        result = result * PRIME + ($ignoreUrlService == null ? 43 : $ignoreUrlService.hashCode());
        final Object $appCode = this.getAppCode();
        result = result * PRIME + ($appCode == null ? 43 : $appCode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AuthorityConfig(ignoreUrlService=" + this.getIgnoreUrlService() + ", appCode=" + this.getAppCode() + ")";
    }
}
