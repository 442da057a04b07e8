/*
 * Decides, from whether a message listener exists, if the bridge is injected at document start or
 * after each internal load; documentStart is false without a listener, so both never apply.
 */
package cn.valtatro.teacher;

final class BridgeSupport {
    private final boolean messageListener;
    private final boolean documentStart;

    BridgeSupport(boolean messageListener, boolean atDocumentStart) {
        this.messageListener = messageListener;
        documentStart = messageListener && atDocumentStart;
    }

    boolean hasBridge() {
        return messageListener;
    }

    boolean injectAtStart() {
        return documentStart;
    }

    boolean injectAfterLoad(String url) {
        return messageListener && !documentStart && NavigationPolicy.isInternal(url);
    }
}
