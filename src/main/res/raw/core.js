// The page half of the app bridge. A page calls the app with
// appBridge.callHandler(name, data, function (answer) {...}) and offers handlers the app calls with
// appBridge.registerHandler(name, function (data, respond) {...}). Messages go to the app through
// AppBridge.send(json); the app sends back through appBridge._handleMessage(message).
(function () {
    if (window.appBridge) return;
    var callbacks = {}, handlers = {}, nextId = 0;
    function send(message) {
        AppBridge.send(JSON.stringify(message));
    }
    window.appBridge = {
        callHandler: function (name, data, callback) {
            var message = { handlerName: name, data: typeof data === 'string' ? data : JSON.stringify(data) };
            if (callback) {
                message.callbackId = 'page_' + (++nextId);
                callbacks[message.callbackId] = callback;
            }
            send(message);
        },
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },
        _handleMessage: function (message) {
            if (message.responseId) {
                var callback = callbacks[message.responseId];
                delete callbacks[message.responseId];
                if (callback) callback(message.responseData);
                return;
            }
            var respond = function (data) {
                if (message.callbackId) send({ responseId: message.callbackId, responseData: data });
            };
            var handler = handlers[message.handlerName];
            if (handler) handler(message.data, respond); else respond(null);
        }
    };
})();
