/*
 * Carries one string of an entry between the engine and its caller. When saving, a false protected
 * flag does not unprotect a key that was stored protected before.
 */
package callato;

/**
 * One string of an entry: key, value and whether it is stored protected.
 */
public final class Field {
    private java.lang.String key = "";
    private java.lang.String value = "";
    private boolean isProtected;

    public Field() {}

    public final java.lang.String getKey() {
        return key;
    }

    public final void setKey(java.lang.String v) {
        key = v;
    }

    public final java.lang.String getValue() {
        return value;
    }

    public final void setValue(java.lang.String v) {
        value = v;
    }

    public final boolean getProtected() {
        return isProtected;
    }

    public final void setProtected(boolean v) {
        isProtected = v;
    }
}
