// Stand-in for the Facebook SDK (stubs/): FacebookCallback receives the decoded answer of the
// login, share or game-request screen.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
