package com.doctoruser.api;

/**
 * Stand-in for the doctoruser service's API interface. CloudValidFeignClient extends it and nothing
 * calls a member of it, so it declares none.
 */
public interface CloudValidApi {
}
