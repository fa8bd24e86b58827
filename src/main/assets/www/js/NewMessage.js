(function () {
    if (typeof window.onNewMessage === 'function') {
        window.onNewMessage();
    }
    var event = document.createEvent('Events');
    event.initEvent('newmessage', true, true);
    document.dispatchEvent(event);
})();
