/*
 * Carries one entry's standard strings, icon, colours and expiry between the engine and its
 * caller. KdbxDatabaseManager fills one from the XML when reading. When saving, it reads back the
 * UUID, icon, custom icon UUID, colours and expiry from it, while title, username, password, URL
 * and notes arrive through the FieldProvider instead.
 */
package callato;

/**
 * An entry as the engine hands it over, or as saveEntry takes it; times are milliseconds since the
 * epoch.
 */
public final class Entry {
    /**
     * Base64 text of the entry's UUID element. saveEntry finds the entry by it, so it must be a
     * UUID the engine handed out.
     */
    private java.lang.String uuid = "";
    private java.lang.String title = "";
    private java.lang.String username = "";
    private java.lang.String password = "";
    private java.lang.String url = "";
    private java.lang.String notes = "";
    private long icon;
    /**
     * Empty means no custom icon: saveEntry then removes any CustomIconUUID element, so the icon
     * number applies.
     */
    private java.lang.String customIconUUID = "";
    /**
     * Decoded icon bytes, set when reading. It stays null when there is no custom icon UUID or no
     * icon in Meta matches it, and saveEntry ignores it.
     */
    private byte[] customIconData;
    private java.lang.String foregroundColor = "";
    private java.lang.String backgroundColor = "";
    /**
     * Only when this is true does expiryTime make the entry count as expired in a search, but the
     * time is written on save either way.
     */
    private boolean expires;
    private long expiryTime;

    public Entry() {}

    public final java.lang.String getUUID() {
        return uuid;
    }

    public final void setUUID(java.lang.String v) {
        uuid = v;
    }

    public final java.lang.String getTitle() {
        return title;
    }

    public final void setTitle(java.lang.String v) {
        title = v;
    }

    public final java.lang.String getUsername() {
        return username;
    }

    public final void setUsername(java.lang.String v) {
        username = v;
    }

    public final java.lang.String getPassword() {
        return password;
    }

    public final void setPassword(java.lang.String v) {
        password = v;
    }

    public final java.lang.String getURL() {
        return url;
    }

    public final void setURL(java.lang.String v) {
        url = v;
    }

    public final java.lang.String getNotes() {
        return notes;
    }

    public final void setNotes(java.lang.String v) {
        notes = v;
    }

    public final long getIcon() {
        return icon;
    }

    public final void setIcon(long v) {
        icon = v;
    }

    public final java.lang.String getCustomIconUUID() {
        return customIconUUID;
    }

    public final void setCustomIconUUID(java.lang.String v) {
        customIconUUID = v;
    }

    public final byte[] getCustomIconData() {
        return customIconData;
    }

    public final void setCustomIconData(byte[] v) {
        customIconData = v;
    }

    public final java.lang.String getForegroundColor() {
        return foregroundColor;
    }

    public final void setForegroundColor(java.lang.String v) {
        foregroundColor = v;
    }

    public final java.lang.String getBackgroundColor() {
        return backgroundColor;
    }

    public final void setBackgroundColor(java.lang.String v) {
        backgroundColor = v;
    }

    public final boolean getExpires() {
        return expires;
    }

    public final void setExpires(boolean v) {
        expires = v;
    }

    public final long getExpiryTime() {
        return expiryTime;
    }

    public final void setExpiryTime(long v) {
        expiryTime = v;
    }
}
