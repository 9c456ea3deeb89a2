package wendu.dsbridge;

// Stand-in for DSBridge's CompletionHandler (the JavaScript bridge library is not served by Maven
// Central): how a Java method called from a web page's script returns its result to that page.

public interface CompletionHandler {
    /**
     * Only complete(String) here; DSBridge's generic interface also has complete() and
     * setProgressData().
     */
    void complete(String result);
}
