package hk.ralteto.schoolinkdev.managers;

/**
 * Runnable that delivers the token, possibly null, to the listener on whatever thread runs it.
 */
class OAuthManager$2 implements Runnable {
    public final OAuthManager.OAuthListener listener;
    public final String token;

    public OAuthManager$2(OAuthManager.OAuthListener oAuthListener, String str) {
        this.listener = oAuthListener;
        this.token = str;
    }

    @Override
    public final void run() {
        this.listener.onTokenReceived(this.token);
    }
}
