/* The page's side of the bridge. window.NativeCompanyHost is the Java object: the page tells it
 * documentReady once loaded and animationComplete once the sequence completes. The game's
 * signals come back through window.NovaNativeStartup. */
(function () {
    var host = window.NativeCompanyHost;
    window.NovaNativeStartup = {
        firstFrame: function () { NovaSplash.firstFrame(); },
        fail: function () { NovaSplash.fail(); }
    };
    NovaSplash.onComplete = function () { if (host) host.animationComplete(); };

    function ready() {
        NovaSplash.start();
        if (host) host.documentReady();
    }
    if (document.readyState === 'complete') ready();
    else window.addEventListener('load', ready);
})();
