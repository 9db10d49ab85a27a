/*
 * Value types a JsonDataProperty field can declare; String_Type is that annotation's default.
 */
package kd.eafc.aruse.common.enuz;

/**
 * @Function 解析字段类型
 */
public enum TypeEnum {
    String_Type,
    Boolean_Type
}
