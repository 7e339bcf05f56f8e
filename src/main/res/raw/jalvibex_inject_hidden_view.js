/*
 * Injected into web views by JalvibexWebViewClient. Reports the elements to hide from screenshots
 * and video to window.JalvibexJsListener.onViewsUpdated as a JSON array of
 * {"type": tag name, "rect": {"left", "top", "right", "bottom"}} in CSS pixels and document
 * coordinates: password inputs, and elements with the class "jalvibex-hidden" or the attribute
 * "data-jalvibex-hidden". Reports again when the page changes, when an inner element scrolls, and
 * when window.jalvibex.updateCurrentHiddenViews() is called. Focus on such an element is reported
 * to onFocusChanged as "focus", its loss as "blur".
 * Lines are joined with spaces by the loader: every statement ends with a semicolon.
 */
(function () {
    var SELECTOR = 'input[type=password], .jalvibex-hidden, [data-jalvibex-hidden]';
    var pending = false;

    function collect() {
        var list = [];
        var elements = document.querySelectorAll(SELECTOR);
        var scrollX = window.pageXOffset || 0;
        var scrollY = window.pageYOffset || 0;
        for (var i = 0; i < elements.length; i++) {
            var r = elements[i].getBoundingClientRect();
            if (r.width > 0 && r.height > 0) {
                list.push({
                    type: elements[i].tagName.toLowerCase(),
                    rect: {
                        left: Math.floor(r.left + scrollX),
                        top: Math.floor(r.top + scrollY),
                        right: Math.ceil(r.right + scrollX),
                        bottom: Math.ceil(r.bottom + scrollY)
                    }
                });
            }
        }
        return list;
    }

    function update() {
        var listener = window.JalvibexJsListener;
        if (listener) {
            listener.onViewsUpdated(JSON.stringify(collect()));
        }
    }

    function scheduleUpdate() {
        if (pending) {
            return;
        }
        pending = true;
        setTimeout(function () {
            pending = false;
            update();
        }, 100);
    }

    function isHidden(element) {
        var matches = element && (element.matches || element.webkitMatchesSelector);
        return !!matches && matches.call(element, SELECTOR);
    }

    function focusListener(state) {
        return function (e) {
            var listener = window.JalvibexJsListener;
            if (listener && isHidden(e.target)) {
                listener.onFocusChanged(state);
            }
        };
    }

    document.addEventListener('focus', focusListener('focus'), true);
    document.addEventListener('blur', focusListener('blur'), true);
    document.addEventListener('scroll', function (e) {
        if (e.target !== document) {
            scheduleUpdate();
        }
    }, true);
    window.addEventListener('resize', scheduleUpdate);
    if (window.MutationObserver) {
        new MutationObserver(scheduleUpdate).observe(document.documentElement, { childList: true, subtree: true, attributes: true });
    }

    window.jalvibex = { updateCurrentHiddenViews: update };
    update();
})();
