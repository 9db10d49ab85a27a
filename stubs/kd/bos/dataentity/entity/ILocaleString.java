/*
 * Stand-in for the platform's ILocaleString: a text in the user's language. Here a text has one
 * value; the interface is also the property type of multilingual text fields in the metadata.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
