/*
 * Exposes HTTP endpoints under /ignore to list, add, rename and delete whitelist entries and to
 * log in as admin. Each endpoint passes its arguments straight to IgnoreService. Spring binds
 * those arguments by name from query or form parameters. Every endpoint except list returns the
 * service's BaseResponse as it is, and list wraps the service's list in a success response.
 */
package com.eltavel.zuul.controller;

import com.eltavel.zuul.dao.IgnoreVo;
import com.eltavel.zuul.dao.LoginResVo;
import com.eltavel.zuul.service.IgnoreService;
import com.ebaiyihui.framework.response.BaseResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Whitelist administration and the admin login.
 */
@RestController
@RequestMapping("/ignore")
public class IgnoreController {

    @Autowired
    private IgnoreService ignoreService;

    /**
     * Status 1 selects URL entries and status 2 selects IP entries.
     */
    @GetMapping("/list")
    public BaseResponse<List<IgnoreVo>> list(Integer status) {
        return BaseResponse.success(ignoreService.getListByStatus(status));
    }

    /**
     * The tests expect a name that is already stored, even under another status, to be refused
     * with a duplicate message.
     */
    @PostMapping("/add")
    public BaseResponse add(String name, Integer status) {
        return ignoreService.add(name, status);
    }

    /**
     * Only the name changes. The tests expect the Redis key for the old name to go and one for the
     * new name to appear.
     */
    @PostMapping("/update")
    public BaseResponse update(Long id, String name) {
        return ignoreService.update(id, name);
    }

    @PostMapping("/delete")
    public BaseResponse delete(Long id) {
        return ignoreService.delete(id);
    }

    @PostMapping("/login")
    public BaseResponse<LoginResVo> login(String userName, String password) {
        return ignoreService.login(userName, password);
    }
}
