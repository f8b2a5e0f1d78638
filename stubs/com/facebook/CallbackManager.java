/*
 * Stand-in (stubs/) for the Facebook SDK's CallbackManager: routes the login and share screens'
 * activity results to the callback registered for their request code. An "error" extra calls
 * onError, RESULT_OK calls onSuccess with what the reader makes of the result, anything else
 * calls onCancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here; in the SDK, CallbackManager is an interface and Factory.create returns its
 * implementation.
 */
public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final int SHARE_REQUEST_CODE = 64207;

    public interface ResultReader<RESULT> {
        RESULT read(Intent data);

        FacebookException error(String message);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, FacebookCallback<Object>> callbacks = new HashMap<Integer, FacebookCallback<Object>>();
    private final Map<Integer, ResultReader<?>> readers = new HashMap<Integer, ResultReader<?>>();

    /**
     * A later registration for the same request code replaces the earlier one.
     */
    @SuppressWarnings("unchecked")
    public <RESULT> void register(int requestCode, FacebookCallback<RESULT> callback, ResultReader<RESULT> reader) {
        callbacks.put(requestCode, (FacebookCallback<Object>) callback);
        readers.put(requestCode, reader);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Object> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        ResultReader<?> reader = readers.get(requestCode);
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            callback.onError(reader.error(error));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(reader.read(data));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
