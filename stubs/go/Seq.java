// Stand-in for gomobile's runtime: no Go library is loaded, so there are no Go references to track.
package go;

public class Seq {
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {}

    public static void trackGoRef(int refnum, Proxy proxy) {}

    public static void incGoRef(int refnum, Proxy proxy) {}
}
