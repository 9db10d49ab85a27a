/*
 * Runtime-retained class annotation naming the form entity a model maps to, such as eafc_invoice
 * on EafcAlyInvOrdinaryEntity.
 */
package kd.eafc.aruse.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Function 模型对应的表单标识
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntity {
    String value();
}
