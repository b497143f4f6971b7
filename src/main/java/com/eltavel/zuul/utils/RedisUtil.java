package com.eltavel.zuul.utils;

import com.alibaba.fastjson.JSON;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public final class RedisUtil {

    private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);

    @Autowired
    @SuppressWarnings("all")
    private RedisTemplate<String, String> redisTemplate;

    private static RedisUtil redisUtil;

    /**
     * Static methods reach the injected template through this instance, so they may be called only
     * after Spring has run this hook; before that redisUtil is null.
     */
    @PostConstruct
    public void init() {
        redisUtil = this;
        redisUtil.redisTemplate = redisTemplate;
    }

    /**
     * 根据key获取value值
     *
     * @param key key
     * @return value
     */
    public static String get(final String key) {
        return redisUtil.redisTemplate.opsForValue().get(key);
    }

    /**
     * 根据key规则获取，key集合
     *
     * @param key key
     * @return key集合
     */
    public static Set<String> getKeys(final String key) {
        log.info("key-->{}", key);
        // The argument is a Redis key pattern, so "user:*" returns every key with that prefix.
        return redisUtil.redisTemplate.keys(key);
    }

    /**
     * 缓存数据
     *
     * @param key   key
     * @param value value
     * @return boolean
     */
    public static boolean set(final String key, final String value) {
        log.info("key-->{}", JSON.toJSONString(key));
        log.info("value-->{}", JSON.toJSONString(value));
        redisUtil.redisTemplate.opsForValue().set(key, value);
        // Always returns true; it does not report whether the write succeeded.
        return true;
    }

    /**
     * 缓存数据，并以秒为单位设置过期时间
     *
     * @param key            key
     * @param value          value
     * @param expirationTime 过期时间
     * @return boolean
     */
    public static boolean set(final String key, final String value, final long expirationTime) {
        redisUtil.redisTemplate.opsForValue().set(key, value, expirationTime, TimeUnit.SECONDS);
        return true;
    }

    /**
     * 删除缓存数据
     *
     * @param key key
     * @return boolean
     */
    public static boolean delete(final String key) {
        redisUtil.redisTemplate.delete(key);
        return true;
    }

    /**
     * 获取自定义分布式锁
     * @param key      锁的key
     * @param lockTime 锁过期时间（秒）
     * @return 是否获取到锁
     */
    public static Boolean getLock(String key, Long lockTime) {
        String lock = get(key);
        log.info("=====key==>{}", JSON.toJSONString(key));
        log.info("lock==>{}", JSON.toJSONString(lock));
        // The lock counts as taken only when the key has no value; it is then stored as "lock" in one
        // atomic step and expires after lockTime seconds. A null lockTime fails when unboxed.
        if (Boolean.TRUE.equals(redisUtil.redisTemplate.opsForValue().setIfAbsent(key, "lock", lockTime, TimeUnit.SECONDS))) {
            return true;
        }
        return false;
    }

}
