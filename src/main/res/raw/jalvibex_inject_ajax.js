/*
 * Injected into web views by JalvibexWebViewClient. Reports every XMLHttpRequest of the page to
 * window.JalvibexNetworkJsListener.onAjaxNetworkEvent as JSON: one "req" event at send and one
 * "resp" event when the request ends, both under one uuid. Keys without a value are left out.
 * Bodies longer than MAX_BODY_DATA_LENGTH are left out and flagged as large.
 * Lines are joined with spaces by the loader: every statement ends with a semicolon.
 */
(function () {
    var proto = window.XMLHttpRequest && window.XMLHttpRequest.prototype;
    if (!proto) {
        return;
    }
    var maxLength = MAX_BODY_DATA_LENGTH;
    var originalOpen = proto.open;
    var originalSetRequestHeader = proto.setRequestHeader;
    var originalSend = proto.send;

    function newUuid() {
        return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function (c) {
            var r = Math.random() * 16 | 0;
            return (c === 'x' ? r : (r & 3 | 8)).toString(16);
        });
    }

    function absoluteUrl(url) {
        var anchor = document.createElement('a');
        anchor.href = url;
        return anchor.href;
    }

    function report(evt) {
        var listener = window.JalvibexNetworkJsListener;
        if (listener) {
            listener.onAjaxNetworkEvent(JSON.stringify(evt));
        }
    }

    function putBody(evt, dataKey, largeKey, data) {
        if (typeof data !== 'string') {
            return;
        }
        if (data.length > maxLength) {
            evt[largeKey] = true;
        } else {
            evt[dataKey] = data;
        }
    }

    proto.open = function (method, url) {
        this.jalvibexRequest = { uuid: newUuid(), method: String(method).toUpperCase(), url: absoluteUrl(String(url)), headers: {} };
        return originalOpen.apply(this, arguments);
    };

    proto.setRequestHeader = function (name, value) {
        if (this.jalvibexRequest) {
            this.jalvibexRequest.headers[name] = String(value);
        }
        return originalSetRequestHeader.apply(this, arguments);
    };

    proto.send = function (body) {
        var xhr = this;
        var info = xhr.jalvibexRequest;
        if (info) {
            var request = { uuid: info.uuid, type: 'req', method: info.method, url: info.url, requestHeaders: info.headers };
            putBody(request, 'requestData', 'isLargeRequest', body);
            report(request);

            var finished = false;
            var finish = function (error) {
                if (finished) {
                    return;
                }
                finished = true;
                var response = { uuid: info.uuid, type: 'resp', method: info.method, url: info.url, status: xhr.status };
                if (xhr.statusText) {
                    response.statusText = xhr.statusText;
                }
                if (error) {
                    response.error = error;
                }
                var headers = xhr.getAllResponseHeaders();
                if (headers) {
                    response.responseHeaders = headers;
                }
                if (xhr.responseType === '' || xhr.responseType === 'text') {
                    putBody(response, 'responseData', 'isLargeResponse', xhr.responseText);
                }
                report(response);
            };
            xhr.addEventListener('load', function () { finish(null); });
            xhr.addEventListener('error', function () { finish('Network error'); });
            xhr.addEventListener('abort', function () { finish('Request aborted'); });
            xhr.addEventListener('timeout', function () { finish('Request timed out'); });
        }
        return originalSend.apply(this, arguments);
    };
})();
