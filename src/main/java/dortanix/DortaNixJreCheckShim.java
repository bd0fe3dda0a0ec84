package dortanix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.Security;

/**
 * Stub launcher for the DortaNix JRE compatibility check.
 *
 * Whoever calls us, expects return code of 0 or !=0 on exit.
 * Here are order-of-precedence rules for the return code:
 *
 * - On Windows, Launcher is present? If it is absent, return !=0
 * - On Windows, is it a known broken distribution? If so, return !=0
 * - App-specified verifier class note present?
 *   If it is absent, return !=0
 * - call the noted class's main(args) and return its code.
 */
public class DortaNixJreCheckShim {
    public static String JRE_CHECK_NOTE = "JWAppNote-DortaNixJreCompatibilityApp";

    /**
     * System.exit(0) if this JRE is OK for this app.
     * or System.exit != 0 otherwise.
     */
    public static void main(String[] jwargs) throws Exception {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
        System.setProperty("sun.net.client.defaultReadTimeout", "30000");
        try {
            Security.setProperty("networkaddress.cache.ttl", "30");
            Security.setProperty("networkaddress.cache.negative.ttl", "10");
        } catch (Throwable t) {}
        try {
            dortanix.jwutils.network.JWNet.tryForceHttpAgentUnrestrictive();
        } catch (Throwable t) {}

        System.out.println("[JreShim] Fetching OS archives");
        try {
            dortanix.updater.GenericUpdater.fetchOsArchive(new File(".").getCanonicalFile());
        } catch (Throwable t) { t.printStackTrace(); }

        System.out.println("[JreShim] Checking that JRE archive includes a native launcher");
        if (utils.ostools.OS.isWindows()) {
            // OK, look for java.exe.
            File launcher = dortanix.jwutils.JWSystem.getNativeJavaLauncher();
            System.out.println("[JreShim] Windows detected. Launcher exists? " + (launcher!=null&&launcher.exists()));
            if (launcher==null || !launcher.exists()) {
                dortanix.jwutils.JWJreVerifierApp.exitJvm_JreIsNotSupported();
            }
            // Another thing, what if it's an older broken distribution?
            try {
                File jreHome = dortanix.jwutils.JWSystem.getMyJreHome();
                if (jreHome!=null &&
                    (jreHome.getName().contains("Windows64JRE-00042108830")
                     || jreHome.getName().contains("Windows32JRE-00042108806")))
                    {
                        System.out.println("[JreShim] Old broken distribution detected.");
                        dortanix.jwutils.JWJreVerifierApp.exitJvm_JreIsNotSupported();
                    }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        System.out.println("[JreShim] Checking for app JRE verifier class");
        // we expect to find a single class name there
        try {
            // and find it if defined
            File f = new File(JRE_CHECK_NOTE);
            if (!f.exists()) {
                System.out.println("[JreShim] No app-specified JRE check found, refusing the JRE update");
                dortanix.jwutils.JWJreVerifierApp.exitJvm_JreIsNotSupported();
            } else {
                // read the string
                FileInputStream fin = new FileInputStream(f);
                try {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    int iRead = 0;
                    byte[] buf = new byte[50000];
                    while (iRead != -1) {
                        iRead = fin.read(buf);
                        if (iRead > 0) bout.write(buf, 0, iRead);
                    }
                    fin.close();
                    String mainClass = new String(bout.toByteArray(), "UTF8");
                    System.out.println("[JreShim] App-specified JRE check found - " + mainClass);
                    Class cl = Class.forName(mainClass);
                    Method method = cl.getMethod("main", String[].class);
                    int retcode = ((Integer) method.invoke(null, new Object[]{jwargs})).intValue();
                    System.out.println("[JreShim] App-specified JRE check returned "+retcode);
                    System.exit(retcode);
                } finally {
                    try { fin.close(); } catch (Exception xx) { }
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
            System.out.println("[JreShim] Error in app-specified JRE check "+x+", refusing the JRE update");
            dortanix.jwutils.JWJreVerifierApp.exitJvm_JreIsNotSupported();
        }
    }
}
