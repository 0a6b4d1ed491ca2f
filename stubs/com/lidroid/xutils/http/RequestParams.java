/*
 * Stand-in for the xUtils HTTP library (com.lidroid.xutils), which no registry serves: request
 * parameters (the callers send theirs in the URL and add none).
 */
package com.lidroid.xutils.http;

public class RequestParams {
}
