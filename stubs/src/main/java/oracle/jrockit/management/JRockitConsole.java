/*
 * Stand-in for the JRockit JVM's console MBean, which this machine lacks (test scope only; see
 * README, stubs/). Its one command, print_threads, returns a dump of this JVM's threads taken
 * when it is called.
 */
package oracle.jrockit.management;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class JRockitConsole implements JRockitConsoleMBean {

    @Override
    public String execute(String command) {
        if (!"print_threads".equals(command)) {
            throw new IllegalArgumentException("Unknown command: " + command);
        }
        StringBuilder dump = new StringBuilder();
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            dump.append(info);
        }
        return dump.toString();
    }
}
