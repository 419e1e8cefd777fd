package org.privitra;

/** Pans the picture to a tapped desktop point, on the view's own thread. */
class PanAction implements Runnable {
    private final RdpView view;
    private final int x, y;

    PanAction(RdpView view, int x, int y) {
        this.view = view;
        this.x = x;
        this.y = y;
    }

    @Override public void run() {
        view.post(() -> view.centerOn(x, y));
    }
}
