/*
 * Launches the GUI only when the JVM has enough heap. The target is 512 MB, or a third of the free
 * physical memory when that is larger. If the current maximum heap reaches the target, TSSGui.main
 * runs in this process; otherwise a new java process is started from the same jar with -Xms set to
 * the target and -Xmx to twice that.
 */
package components;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

public class Starter {

    private static int MIN_init = 512;
    private static int MIN_HEAP = MIN_init;

    /**
     * start gui, if memory could be increased
     */
    public static void main(String[] args) throws Exception {
        // Check if JVM has at least min_heap
        float heapSizeMegs = Runtime.getRuntime().maxMemory()/1024/1024;
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory
                .getOperatingSystemMXBean();
        // Reflection is used because getFreePhysicalMemorySize exists only on some platform
        // implementations; if it is missing or fails, FPM stays at 512, and 512/3 = 170 never
        // raises the target.
        long FPM  = MIN_init;
        for (Method method : operatingSystemMXBean.getClass().getMethods()) {
            if (method.getName().equals("getFreePhysicalMemorySize")) {
                try {
                    method.setAccessible(true);
                    Object value = method.invoke(operatingSystemMXBean);
                    FPM = Long.parseLong(value.toString());
                    FPM = FPM/1024/1024;
                } catch (Exception e) {
                    FPM = MIN_init;
                }
            }
        }
        // Example: 6144 MB free gives 6144/3 = 2048, so the target becomes 2048 MB and the child
        // gets -Xms2048m -Xmx4096m.
        if (FPM/3 > MIN_HEAP) {
            MIN_HEAP = (int)FPM/3;
        }

        if (heapSizeMegs>=MIN_HEAP) {
            System.err.println("Started GUI with system defined memory allocation " + heapSizeMegs);
            TSSGui.main(args);
        }
        else {
            // jvm probably started with default memory allocation, so increase it
            String pathToJar = Starter.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

            // Turns a URI path such as "/C:/x/" into a Windows path, for any drive letter.
            if(pathToJar.matches("/[A-Za-z]:.*")){
                // Converts a URI path such as "/C:/x/app.jar" into "C:\x\app.jar".
                pathToJar = pathToJar.replace("/", "\\");
                pathToJar = pathToJar.substring(1);
            }
            if (!pathToJar.endsWith(".jar")) {
                // When the code runs from a classes directory the location is a directory, so the
                // jar name is appended to it.
                pathToJar = pathToJar + "TSSAR_client.jar";
            }
            ProcessBuilder pb = new ProcessBuilder("java", "-Xms"+MIN_HEAP+"m", "-Xmx"+(MIN_HEAP*2)+"m", "-jar", pathToJar);
            System.err.println("The configured memory allocated to JVM was insufficient" +
                    "and has been changed to " + MIN_HEAP + ". " +
                    "Try to load jar with java -Xms" + MIN_HEAP + "m -Xmx" + (MIN_HEAP*2) + "m -jar " + pathToJar );
            pb.inheritIO();
            // The parent neither waits for the child nor starts the GUI itself; main returns right
            // after the launch.
            pb.start();
        }
    }
}
