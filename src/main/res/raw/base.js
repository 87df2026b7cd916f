// The page-side service: requests through the app's relay (cross-origin, optionally cached for
// cacheSeconds), the ad statuses the app reports, and the start of the media detector.
window.aiurService = window.aiurService || {};
aiurService.request = function (url, options) {
    options = options || {};
    var query = '?url=' + encodeURIComponent(url);
    if (options.cacheSeconds) query += '&am_cached_expired=' + options.cacheSeconds;
    if (options.headers) query += '&am_properties=' + encodeURIComponent(JSON.stringify(options.headers));
    return fetch(AM_INTERNAL_SERVER_URL + query, { method: options.method || 'GET', body: options.body });
};
aiurService.reportNativeADStatus = function (ad) {
    window.dispatchEvent(new CustomEvent('nativeadstatus', { detail: ad }));
};
if (window.AIUR && AIUR.start) AIUR.start();
