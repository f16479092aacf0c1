/*
 * Plain value object for one group: ten private fields with getters and setters, equals and
 * hashCode over all ten, and a readable toString. Values live in Java fields, not behind native
 * calls, and each instance also carries a reference number registered with go.Seq. The static
 * block loads Callato first, so the binding is set up before any Group is constructed.
 */
package callato;

/**
 * A group as the engine hands it over, or as saveGroup takes it; it holds its own values.
 */
public final class Group implements go.Seq.Proxy {
    static {
        // Runs the Callato static initializer before any Group method can be called.
        Callato.touch();
    }

    /**
     * Identifies this object to go.Seq. It is left out of equals, hashCode and toString, so two
     * Groups with different numbers can still be equal.
     */
    private final int refnum;

    /**
     * Takes a reference number handed over by a binding and registers it with go.Seq.
     */
    Group(int refnum) {
        // Unlike the public constructor, this leaves the counter untouched and uses the number the
        // binding supplies.
        this.refnum = refnum;
        go.Seq.trackGoRef(refnum, this);
    }

    /**
     * Makes a new Group and takes the next reference number.
     */
    public Group() {
        this.refnum = __New();
        go.Seq.trackGoRef(refnum, this);
    }

    /**
     * Shared by every Group made through the public constructor; incrementAndGet makes the first
     * number 1 and keeps numbers distinct across threads.
     */
    private static final java.util.concurrent.atomic.AtomicInteger lastRefnum = new java.util.concurrent.atomic.AtomicInteger();

    private static int __New() {
        return lastRefnum.incrementAndGet();
    }

    /**
     * Numbers and booleans start at zero and false, the four strings at the empty string and
     * customIconData at null, so two freshly made Groups compare equal.
     */
    private long childrenCount;
    private byte[] customIconData;
    private java.lang.String customIconUUID = "";
    private boolean expires;
    private long expiryTime;
    private long icon;
    private boolean isRecycleBin;
    private java.lang.String name = "";
    private java.lang.String notes = "";
    private java.lang.String uuid = "";

    /**
     * Compares field by field and returns false at the first difference. Strings get a null check
     * and then equals, so two nulls match but null does not match the empty string.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Group)) {
            return false;
        }
        Group that = (Group)o;

                        java.lang.String thisUUID = this.getUUID();
                java.lang.String thatUUID = that.getUUID();
                if (thisUUID == null) {
                    if (thatUUID != null) {
                        return false;
                    }
                } else if (!thisUUID.equals(thatUUID)) {
                    return false;
                }
                        java.lang.String thisName = this.getName();
                java.lang.String thatName = that.getName();
                if (thisName == null) {
                    if (thatName != null) {
                        return false;
                    }
                } else if (!thisName.equals(thatName)) {
                    return false;
                }
                        java.lang.String thisNotes = this.getNotes();
                java.lang.String thatNotes = that.getNotes();
                if (thisNotes == null) {
                    if (thatNotes != null) {
                        return false;
                    }
                } else if (!thisNotes.equals(thatNotes)) {
                    return false;
                }
                        long thisIcon = this.getIcon();
                long thatIcon = that.getIcon();
                if (thisIcon != thatIcon) {
                    return false;
                }
                        java.lang.String thisCustomIconUUID = this.getCustomIconUUID();
                java.lang.String thatCustomIconUUID = that.getCustomIconUUID();
                if (thisCustomIconUUID == null) {
                    if (thatCustomIconUUID != null) {
                        return false;
                    }
                } else if (!thisCustomIconUUID.equals(thatCustomIconUUID)) {
                    return false;
                }
                        // Arrays are compared by content.
                        byte[] thisCustomIconData = this.getCustomIconData();
                byte[] thatCustomIconData = that.getCustomIconData();
                // Example: two distinct arrays both holding {1, 2} are equal here, while null
                // against an empty array is not.
                if (thisCustomIconData == null) {
                    if (thatCustomIconData != null) {
                        return false;
                    }
                } else if (!java.util.Arrays.equals(thisCustomIconData, thatCustomIconData)) {
                    return false;
                }
                        // The remaining fields are primitives, so != is the whole test.
                        long thisChildrenCount = this.getChildrenCount();
                long thatChildrenCount = that.getChildrenCount();
                if (thisChildrenCount != thatChildrenCount) {
                    return false;
                }
                        boolean thisIsRecycleBin = this.getIsRecycleBin();
                boolean thatIsRecycleBin = that.getIsRecycleBin();
                if (thisIsRecycleBin != thatIsRecycleBin) {
                    return false;
                }
                        boolean thisExpires = this.getExpires();
                boolean thatExpires = that.getExpires();
                if (thisExpires != thatExpires) {
                    return false;
                }
                        long thisExpiryTime = this.getExpiryTime();
                long thatExpiryTime = that.getExpiryTime();
                if (thisExpiryTime != thatExpiryTime) {
                    return false;
                }
            
        return true;
    }

    public final long getChildrenCount() {
        return childrenCount;
    }

    /**
     * Returns the stored array itself, so changes made through it alter this Group's equality and
     * hash.
     */
    public final byte[] getCustomIconData() {
        return customIconData;
    }

    public final java.lang.String getCustomIconUUID() {
        return customIconUUID;
    }

    public final boolean getExpires() {
        return expires;
    }

    public final long getExpiryTime() {
        return expiryTime;
    }

    public final long getIcon() {
        return icon;
    }

    public final boolean getIsRecycleBin() {
        return isRecycleBin;
    }

    public final java.lang.String getName() {
        return name;
    }

    public final java.lang.String getNotes() {
        return notes;
    }

    public final java.lang.String getUUID() {
        return uuid;
    }

    /**
     * deepHashCode boxes the primitives and hashes the byte array by content, matching equals, so
     * equal Groups give equal hashes.
     */
    @Override
    public int hashCode() {

                        return java.util.Arrays.deepHashCode(new Object[] {getUUID(), getName(), getNotes(), getIcon(), getCustomIconUUID(), getCustomIconData(), getChildrenCount(), getIsRecycleBin(), getExpires(), getExpiryTime()});

    }

    /**
     * Raises the go.Seq count for refnum and returns the same number each time.
     */
    @Override
    public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final void setChildrenCount(long v) {
        childrenCount = v;
    }

    /**
     * Keeps the caller's array, not a copy, so later edits to it show through the getter and
     * through equals.
     */
    public final void setCustomIconData(byte[] v) {
        customIconData = v;
    }

    /**
     * Null is accepted here and by the other String setters; equals handles it, and toString
     * prints it as null.
     */
    public final void setCustomIconUUID(java.lang.String v) {
        customIconUUID = v;
    }

    public final void setExpires(boolean v) {
        expires = v;
    }

    public final void setExpiryTime(long v) {
        expiryTime = v;
    }

    public final void setIcon(long v) {
        icon = v;
    }

    public final void setIsRecycleBin(boolean v) {
        isRecycleBin = v;
    }

    public final void setName(java.lang.String v) {
        name = v;
    }

    public final void setNotes(java.lang.String v) {
        notes = v;
    }

    public final void setUUID(java.lang.String v) {
        uuid = v;
    }

    /**
     * Lists the fields in the same order as equals, each followed by a comma, so the output ends
     * with ",}".
     */
    @Override
    public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Group").append("{");
                        b.append("UUID:").append(getUUID()).append(",");
                        b.append("Name:").append(getName()).append(",");
                        b.append("Notes:").append(getNotes()).append(",");
                        b.append("Icon:").append(getIcon()).append(",");
                        b.append("CustomIconUUID:").append(getCustomIconUUID()).append(",");
                        // A byte array appends as its type-and-hash text, not its bytes, so icon
                        // contents do not appear in the output.
                        b.append("CustomIconData:").append(getCustomIconData()).append(",");
                        b.append("ChildrenCount:").append(getChildrenCount()).append(",");
                        b.append("IsRecycleBin:").append(getIsRecycleBin()).append(",");
                        b.append("Expires:").append(getExpires()).append(",");
                        b.append("ExpiryTime:").append(getExpiryTime()).append(",");
                b.append("}");
        return b.toString();
    }

}
