/*
 * Holds a code, a tag and the tag's take status, all as strings.
 */
package com.torbelor.jhpark.model;

public class JPushTagModel {
    public String code;

    /**
     状态
     */
    public String isTake;

    /**
     标签
     */
    public String tag;

}
