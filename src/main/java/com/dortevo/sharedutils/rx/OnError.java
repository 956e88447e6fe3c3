package com.dortevo.sharedutils.rx;

public interface OnError {
    void onError(Throwable error);
}
