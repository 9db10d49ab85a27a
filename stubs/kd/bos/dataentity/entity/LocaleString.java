/*
 * Stand-in for the platform's LocaleString: a text in the user's language; here it holds one value,
 * e.g. a display name from the metadata.
 */
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }
}
