/*
 * Kept at runtime, so DBOperateSQLiteHelper can read name() by reflection and use it as the column
 * name.
 */
package com.talvifen.doorapp.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 列名，写在实体类的get/is方法上
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Column {
	String name();
}
