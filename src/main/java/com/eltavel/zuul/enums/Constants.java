/*
 * Shared whitelist type codes and the relative path of the operation-log endpoint.
 */
package com.eltavel.zuul.enums;

public class Constants {

	public static final Integer TYPE_ONE = 1;

	public static final Integer TYPE_TWO = 2;

	public static final String LOGGING_STORED_URL = "cloud/sysinfocloud/operationlog/insertOperationLog";

}
