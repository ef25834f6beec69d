package fi.cyravan.alaudacore.api;

/**
 * Results of client tasks arrive here, with failures split into Miteno errors and network errors.
 */
public interface MitenoCallback<T> {
    void onSuccess(T result);
    void onMitenoException(MitenoException error);
    void onNetworkException(NetworkException error);
}
