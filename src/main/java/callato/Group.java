package callato;

/**
 * Java-side handle for a Group held on the Go side of the binding; every getter and setter is a
 * native call on the object named by refnum.
 */
public final class Group implements go.Seq.Proxy {
    static {
        // Runs the Callato static initializer, so the native library is set up before any Group
        // method can be called.
        Callato.touch();
    }

    private final int refnum;

    /**
     * Wraps an existing Go object; registering it lets the Go side keep the object alive while
     * this wrapper is reachable.
     */
    Group(int refnum) {
        this.refnum = refnum;
        go.Seq.trackGoRef(refnum, this);
    }

    /**
     * Asks the Go side to allocate a new Group and takes its reference number.
     */
    public Group() {
        this.refnum = __New();
        go.Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Group)) {
            return false;
        }
        Group that = (Group)o;

                        // A null string equals only another null; otherwise String.equals decides.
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
                        // Arrays are compared with Object.equals, which for Java arrays is
                        // reference identity.
                        byte[] thisCustomIconData = this.getCustomIconData();
                byte[] thatCustomIconData = that.getCustomIconData();
                if (thisCustomIconData == null) {
                    if (thatCustomIconData != null) {
                        return false;
                    }
                } else if (!thisCustomIconData.equals(thatCustomIconData)) {
                    return false;
                }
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
            
        // Every compared field matched.
        return true;
    }

    public final native long getChildrenCount();

    public final native byte[] getCustomIconData();

    public final native java.lang.String getCustomIconUUID();

    public final native boolean getExpires();

    public final native long getExpiryTime();

    public final native long getIcon();

    public final native boolean getIsRecycleBin();

    public final native java.lang.String getName();

    public final native java.lang.String getNotes();

    public final native java.lang.String getUUID();

    @Override
    public int hashCode() {

                        return java.util.Arrays.hashCode(new Object[] {getUUID(), getName(), getNotes(), getIcon(), getCustomIconUUID(), getCustomIconData(), getChildrenCount(), getIsRecycleBin(), getExpires(), getExpiryTime()});

    }

    @Override
    public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final native void setChildrenCount(long v);

    public final native void setCustomIconData(byte[] v);

    public final native void setCustomIconUUID(java.lang.String v);

    public final native void setExpires(boolean v);

    public final native void setExpiryTime(long v);

    public final native void setIcon(long v);

    public final native void setIsRecycleBin(boolean v);

    public final native void setName(java.lang.String v);

    public final native void setNotes(java.lang.String v);

    public final native void setUUID(java.lang.String v);

    @Override
    public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Group").append("{");
                        b.append("UUID:").append(getUUID()).append(",");
                        b.append("Name:").append(getName()).append(",");
                        b.append("Notes:").append(getNotes()).append(",");
                        b.append("Icon:").append(getIcon()).append(",");
                        b.append("CustomIconUUID:").append(getCustomIconUUID()).append(",");
                        b.append("CustomIconData:").append(getCustomIconData()).append(",");
                        b.append("ChildrenCount:").append(getChildrenCount()).append(",");
                        b.append("IsRecycleBin:").append(getIsRecycleBin()).append(",");
                        b.append("Expires:").append(getExpires()).append(",");
                        b.append("ExpiryTime:").append(getExpiryTime()).append(",");
                b.append("}");
        return b.toString();
    }

}
