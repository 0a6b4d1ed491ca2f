/*
 * Holds one advertisement; every field carries @Expose, so a Gson instance that requires the
 * annotation reads and writes all of them.
 */
package com.torbelor.jhpark.model;

import com.google.gson.annotations.Expose;

public class AdvertiseModel {
    //标识
    @Expose
    public String ID;
    //标题
    @Expose
    public String Title;
   //链接地址
    @Expose
    public String LinkAddress;
    //输入者
    @Expose
    public String Inputer;
    //是否是链接
    @Expose
    public boolean IsLink;
    //输入时间
    @Expose
    public String InputTime;
    //文件地址
    @Expose
    public String FilePath;
}
