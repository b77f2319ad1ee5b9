/* Stand-in for the host platform's instance info: the app name is the setting kd.app.name. */
package kd.bos.instance;

public class Instance {
    public static String getAppName() {
        return System.getProperty("kd.app.name", "fi-frm");
    }
}
