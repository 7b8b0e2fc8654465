/* The splash sequence. The effect plays while the game starts; the sequence completes only once
 * the game's first frame has come and the effect has played, in either order, and never after a
 * failure. For example a first frame at 0.3 s completes it when the effect ends at 1.2 s. */
window.NovaSplash = (function () {
    var played = false, firstFrame = false, failed = false, completed = false;
    var splash = { onComplete: function () {} };

    function check() {
        if (played && firstFrame && !failed && !completed) {
            completed = true;
            splash.onComplete();
        }
    }

    splash.start = function () {
        NovaFx.play(document.getElementById('logo'), function () { played = true; check(); });
    };
    splash.firstFrame = function () { firstFrame = true; check(); };
    splash.fail = function () {
        if (completed) return;
        failed = true;
        NovaFx.stop();
        document.body.classList.add('failed');
        document.getElementById('status').textContent = 'The game could not start.';
    };
    return splash;
})();
