/*
 * Stand-in for the JRockit JVM's console MBean interface, which this machine lacks (test scope
 * only; see README, stubs/).
 */
package oracle.jrockit.management;

public interface JRockitConsoleMBean {

    String execute(String command);
}
