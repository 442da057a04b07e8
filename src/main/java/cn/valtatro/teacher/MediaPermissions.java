/*
 * Connects WebView camera and microphone requests to Android runtime permissions, holding at most
 * one pending request. request checks the origin and maps each resource to a permission, then
 * either answers at once or asks the system with MEDIA_PERMISSION. The activity then calls finish,
 * which re-checks the permissions and grants all resources or denies the request.
 */
package cn.valtatro.teacher;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

final class MediaPermissions {
    static final int MEDIA_PERMISSION = 120;

    private final Activity activity;
    /**
     * The one request still waiting for an answer; a new request denies the old one first.
     */
    private PermissionRequest pending;

    MediaPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Any resource other than audio or video capture causes the whole request to be denied. For
     * example, asking for audio and video when only the camera is granted leaves missing holding
     * RECORD_AUDIO alone.
     */
    void request(PermissionRequest request) {
        if (!NavigationPolicy.isInternal(request.getOrigin().toString())) {
            request.deny();
            return;
        }
        if (pending != null) {
            pending.deny();
        }
        List<String> missing = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = permission(resource);
            if (permission == null) {
                request.deny();
                pending = null;
                return;
            }
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        pending = request;
        if (missing.isEmpty()) {
            finish();
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), MEDIA_PERMISSION);
        }
    }

    /**
     * Grants all or nothing: audio plus video with the microphone refused denies the whole
     * request. pending is cleared before the request is answered.
     */
    void finish() {
        PermissionRequest current = pending;
        if (current == null) {
            return;
        }
        pending = null;
        List<String> granted = new ArrayList<>();
        for (String resource : current.getResources()) {
            String permission = permission(resource);
            if (permission != null
                    && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            }
        }
        if (granted.size() == current.getResources().length) {
            current.grant(granted.toArray(new String[0]));
        } else {
            current.deny();
        }
    }

    /**
     * Drops the request without answering it, since the WebView has already withdrawn it.
     */
    void cancel(PermissionRequest request) {
        if (pending == request) {
            pending = null;
        }
    }

    void close() {
        if (pending != null) {
            pending.deny();
            pending = null;
        }
    }

    /**
     * Returns null for any other resource, and callers treat that as unsupported.
     */
    private static String permission(String resource) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
            return android.Manifest.permission.RECORD_AUDIO;
        }
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
            return android.Manifest.permission.CAMERA;
        }
        return null;
    }
}
