package callato;

/**
 * Callback the engine invokes once per Group it delivers, for example from getGroups or
 * search.
 */
public interface GroupReceiver {
    void add(Group group);
}
