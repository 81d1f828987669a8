package com.dormeria.lagu_tiktok_2020_lengkap;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: it hands the service itself to the code that
 * binds it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
