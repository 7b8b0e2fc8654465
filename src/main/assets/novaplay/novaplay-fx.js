/* The visual effect that the sequence plays: the logo's entrance. play calls done once, when the
 * entrance has ended; stop cuts it short, and done is then never called. */
window.NovaFx = {
    play: function (element, done) {
        this.element = element;
        element.addEventListener('animationend', function () { done(); }, { once: true });
        element.classList.add('play');
    },
    stop: function () {
        if (this.element) this.element.classList.remove('play');
    }
};
