/*
 * Stand-in (stubs/) for the Facebook SDK's ShareDialog. The share screen is started for a result,
 * with the link as its data or the photo as the extra "photo"; RESULT_OK (extra post_id) is a
 * success. A photo without an image is refused at once with onError.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always true here; the SDK checks whether a dialog for that content type is available on the
     * device.
     */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.register(CallbackManager.SHARE_REQUEST_CODE, callback, new CallbackManager.ResultReader<Sharer.Result>() {
            @Override
            public Sharer.Result read(Intent data) {
                return new Sharer.Result(data == null ? null : data.getStringExtra("post_id"));
            }

            @Override
            public FacebookException error(String message) {
                return new FacebookException(message);
            }
        });
    }

    public void show(Object content) {
        Intent intent = new Intent(ACTION_SHARE);
        if (content instanceof ShareLinkContent) {
            intent.setData(((ShareLinkContent) content).getContentUrl());
        } else {
            SharePhoto photo = ((SharePhotoContent) content).getPhotos().get(0);
            if (photo.getBitmap() == null) {
                callback.onError(new FacebookException("the photo has no image"));
                return;
            }
            intent.putExtra("photo", photo.getBitmap());
        }
        activity.startActivityForResult(intent, CallbackManager.SHARE_REQUEST_CODE);
    }
}
