/* AM_JAVASCRIPT_VERSION: 0.9.0; */
// The media detector: a video the user plays is handed to the app (onplay); the app asks back for
// the page's media (getMedia) and casts the playlist it gets.
window.AIUR = {
    sources: function () {
        return Array.prototype.map.call(document.querySelectorAll('video'), function (v) {
            return { src: v.currentSrc || v.src, image: v.poster || '' };
        }).filter(function (m) { return m.src; });
    },
    start: function () {
        appBridge.registerHandler('getMedia', function (data, respond) {
            var media = AIUR.sources(), wanted = JSON.parse(data).src;
            respond(JSON.stringify({
                playlist: media.map(function (m, i) {
                    return { src: m.src, page: location.href, title: document.title, image: m.image, type: 'video', index: i };
                }),
                start_index: Math.max(0, media.map(function (m) { return m.src; }).indexOf(wanted))
            }));
        });
        Array.prototype.forEach.call(document.querySelectorAll('video'), function (v) {
            if (v.dataset.aiur) return;
            v.dataset.aiur = '1';
            v.addEventListener('play', function () {
                appBridge.callHandler('onplay', { src: v.currentSrc || v.src });
            });
        });
    }
};
