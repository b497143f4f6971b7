/*
 * Contract for managing whitelist entries by status while keeping their Redis copies in step, for
 * admin login and for asynchronous operation logging; the implementation treats status 1 as URL
 * entries and status 2 as IP entries.
 */
package com.eltavel.zuul.service;

import com.eltavel.zuul.dao.IgnoreVo;
import com.eltavel.zuul.dao.LoginResVo;
import com.eltavel.zuul.dao.TokenJson;
import com.ebaiyihui.framework.response.BaseResponse;
import com.netflix.zuul.context.RequestContext;

import java.util.List;

public interface IgnoreService {


    void getAll(Integer status);

    List<IgnoreVo> getListByStatus(Integer status);

    BaseResponse delete(Long id);

    BaseResponse update(Long id, String name);

    BaseResponse add(String name, Integer status);

    BaseResponse<LoginResVo> login(String userName,String password);

    void loggingStored(TokenJson tokenJson, RequestContext currentContext, String cloudDoctorAuthUrl);
}
