/*
 * The page's half of the native bridge. NativeBridge injects this into the site's pages, at
 * document start or after load, with the notification status in place of the placeholder. Each
 * request is posted to TeacherNative as JSON carrying a fresh requestId; NativeBridge answers it
 * with a message {requestId, ok, value?, error?} that settles the request's promise.
 */
(function () {
    if (window.TeacherShell) return;
    var CHUNK_BYTES = 32768;
    var pending = {};
    var counter = 0;

    TeacherNative.addEventListener('message', function (event) {
        var reply = JSON.parse(event.data);
        var request = pending[reply.requestId];
        if (!request) return;
        delete pending[reply.requestId];
        if (reply.ok) request.resolve(reply.value);
        else request.reject(new Error(reply.error));
    });

    function freshId(prefix) {
        counter += 1;
        return prefix + Date.now().toString(36) + '-' + counter;
    }

    function request(type, fields) {
        var requestId = freshId('r');
        var message = Object.assign({}, fields, { requestId: requestId, type: type });
        return new Promise(function (resolve, reject) {
            pending[requestId] = { resolve: resolve, reject: reject };
            TeacherNative.postMessage(JSON.stringify(message));
        });
    }

    function base64(bytes) {
        var text = '';
        for (var i = 0; i < bytes.length; i += 8192) {
            text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
        }
        return btoa(text);
    }

    // Sends the chunks in order, each after the reply to the one before.
    function sendChunks(id, bytes, index) {
        var start = index * CHUNK_BYTES;
        if (start >= bytes.length) return Promise.resolve();
        return request('chunk', {
            id: id, index: index, data: base64(bytes.subarray(start, start + CHUNK_BYTES))
        }).then(function () {
            return sendChunks(id, bytes, index + 1);
        });
    }

    // Reads the URL in the page (blob: and data: images among them) and hands the bytes to
    // native as one export; the reply to end comes once the file is saved or shared.
    function download(url, name, action) {
        var id = freshId('x');
        return fetch(url).then(function (response) {
            if (!response.ok) throw new Error('文件读取失败');
            var mime = response.headers.get('Content-Type') || 'application/octet-stream';
            return response.arrayBuffer().then(function (buffer) {
                var bytes = new Uint8Array(buffer);
                return request('begin', {
                    id: id, name: name, mime: mime, size: bytes.length, action: action
                }).then(function () {
                    return sendChunks(id, bytes, 0);
                });
            });
        }).then(function () {
            return request('end', { id: id });
        }).catch(function (error) {
            request('abort', { id: id }).catch(function () {});
            throw error;
        });
    }

    var shell = {
        notificationPermission: __TT_NOTIFICATION_PERMISSION__,
        request: request,
        download: download,
        pauseMedia: function () {
            document.querySelectorAll('audio, video').forEach(function (media) {
                media.pause();
            });
        },
        refreshNotifications: function () {
            return request('notificationStatus').then(function (status) {
                shell.notificationPermission = status;
                return status;
            });
        }
    };
    window.TeacherShell = shell;
})();
