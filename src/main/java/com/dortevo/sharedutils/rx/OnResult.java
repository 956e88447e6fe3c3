package com.dortevo.sharedutils.rx;

public interface OnResult<T> {
    void onResult(T result);
}
