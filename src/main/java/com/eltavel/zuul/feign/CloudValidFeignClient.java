/*
 * Feign client for the doctoruser-service, exposing the operations declared in CloudValidApi.
 */
package com.eltavel.zuul.feign;

import com.doctoruser.api.CloudValidApi;

import org.springframework.cloud.openfeign.FeignClient;

@FeignClient(name = "doctoruser-service")
public interface CloudValidFeignClient extends CloudValidApi {
}
