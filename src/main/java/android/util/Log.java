package android.util;

/**
 * Android {@code android.util.Log} 的纯 JVM 替身。
 * <p>
 * 与 AOSP 同包名同名，使日志调用点在纯 JVM 环境下也能解析。
 * 默认输出到 stderr；若想静默，启动 JVM 时加 {@code -Dcrab.quiet=true}。
 */
public class Log {

    /** {@code crab.quiet=true} 时关闭一切输出。 */
    private static final boolean QUIET = Boolean.getBoolean("crab.quiet");

    public static int v(String tag, String msg) { return p("V", tag, msg, null); }
    public static int d(String tag, String msg) { return p("D", tag, msg, null); }
    public static int i(String tag, String msg) { return p("I", tag, msg, null); }
    public static int w(String tag, String msg) { return p("W", tag, msg, null); }
    public static int e(String tag, String msg) { return p("E", tag, msg, null); }

    /** {@code Log.e(tag, msg, tr)} 重载。{@code tr} 非空则把堆栈打到 stderr。 */
    public static int e(String tag, String msg, Throwable tr) {
        return p("E", tag, msg, tr);
    }

    /**
     * Every level goes through here and it always returns 0. QUIET is read once when the class
     * loads, so setting crab.quiet later has no effect.
     */
    private static int p(String lvl, String tag, String msg, Throwable tr) {
        if (QUIET) return 0;
        System.err.println(lvl + "/" + tag + ": " + msg);
        if (tr != null) tr.printStackTrace(System.err);
        return 0;
    }
}
