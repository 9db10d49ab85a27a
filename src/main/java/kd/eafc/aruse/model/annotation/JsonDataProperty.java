/*
 * Runtime-retained field annotation giving the JSON key a field is read from, its value type
 * (string unless stated) and an optional format that defaults to empty.
 */
package kd.eafc.aruse.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.eafc.aruse.common.enuz.TypeEnum;

/**
 * @Function 字段对应的json键、类型和格式
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonDataProperty {
    String value();

    TypeEnum type() default TypeEnum.String_Type;

    String format() default "";
}
