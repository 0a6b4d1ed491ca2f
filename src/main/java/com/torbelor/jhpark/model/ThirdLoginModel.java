/*
 * Bundles a login type, an isLogin string and a code, filled by the constructor and held in public
 * fields.
 */
package com.torbelor.jhpark.model;

import com.google.gson.annotations.Expose;

public class ThirdLoginModel {
@Expose
    public int type;
@Expose
    public String isLogin;
@Expose
    public String code;

    public ThirdLoginModel(int type, String isLogin, String code) {
        this.type = type;
        this.isLogin = isLogin;
        this.code = code;
    }
}
