/*
 * Runtime-retained class annotation that BaseActivity reads in onCreate to choose the layout and
 * toolbar icon.
 */
package com.torbelor.jhpark.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 页面注入：布局与标题栏返回图标，由BaseActivity在运行时读取
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityInject {
    int contentViewId();

    /**
     * The default of 0 leaves the toolbar icon as the layout set it.
     */
    int toolBarNavigationIcon() default 0;
}
