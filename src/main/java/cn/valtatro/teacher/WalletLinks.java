/*
 * Recognizes URLs starting with the alipays, weixin or intent schemes, and maps the first two
 * scheme names to fixed package names, returning null for any other.
 */
package cn.valtatro.teacher;

final class WalletLinks {
    private WalletLinks() {}

    static boolean isWallet(String url) {
        return url.startsWith("alipays:") || url.startsWith("weixin:")
                || url.startsWith("intent:");
    }

    static String packageFor(String scheme) {
        if ("alipays".equals(scheme)) return "com.eg.android.AlipayGphone";
        if ("weixin".equals(scheme)) return "com.tencent.mm";
        return null;
    }
}
