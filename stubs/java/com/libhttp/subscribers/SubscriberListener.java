// Stand-in for the camera vendor's HTTP client (com.libhttp), which can't be had here: how a request's answer is heard.
package com.libhttp.subscribers;

public interface SubscriberListener<T> {
    void onStart();

    void onNext(T result);

    void onError(String code, Throwable throwable);
}
