package myorder;

/**
 * Storage of the session and account values, implemented by the app and
 * handed in through {@link MyOrder#setCredentialStorage(MOCredentialStorage)}.
 */
public interface MOCredentialStorage {

    String get(String key);

    void put(String key, String value);

    void removeAll();
}
