/*
 * Checks several small utilities in turn: thread dumps and their rotation on disk, enum lookup by
 * toString, a layout combo box and its acronyms, date-based folder paths, MBean registration on
 * the platform server, local IPv4 listing, and brace-placeholder text templates. Each test builds
 * its own inputs; the JMX test registers on the JVM-wide platform server.
 */
package com.telnolia.commons.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.swing.JComboBox;

import org.junit.Test;

import com.telnolia.commons.utils.dump.ThreadDumpUtil;
import com.telnolia.commons.utils.enums.EnumUtils;
import com.telnolia.commons.utils.enums.SpedComponentUtil;
import com.telnolia.commons.utils.file.BrokenDate;
import com.telnolia.commons.utils.jmx.JMXUtils;
import com.telnolia.commons.utils.network.IpUtil;
import com.telnolia.commons.utils.string.template.TextTemplate;

public class UtilsTest {

    @Test
    public void threadDumpsAreTakenAndSavedKeepingAtMostNFiles() throws Exception {
        String thread = Thread.currentThread().getName();
        // The manual dump writes each thread as its name followed by its id and state in brackets;
        // the running test thread must appear as RUNNABLE.
        assertTrue(ThreadDumpUtil.createManualDump().contains(thread + " [id=" + Thread.currentThread().getId() + ", RUNNABLE]:"));

        // Getting the platform MBean server first makes sure it exists before the dump is looked
        // up by MBean name; a name that is not registered gives null.
        ManagementFactory.getPlatformMBeanServer();
        String dump = ThreadDumpUtil.createDumpByMBean("oracle.jrockit.management:type=JRockitConsole");
        assertTrue(dump, dump.contains("\"" + thread + "\""));
        assertNull(ThreadDumpUtil.createDumpByMBean("oracle.jrockit.management:type=Missing"));

        File folder = Files.createTempDirectory("dumps").toFile();
        long now = System.currentTimeMillis();
        // Creates three old files dated 300, 200 and 100 seconds ago: i=1 gives now-300000 and i=3
        // gives now-100000.
        for (int i = 1; i <= 3; i++) {
            File old = new File(folder, "old" + i + ".txt");
            assertTrue(old.createNewFile());
            assertTrue(old.setLastModified(now - 100000 * (4 - i)));
        }
        // With a limit of 3, the oldest file, old1.txt, is removed to make room for the new dump.
        ThreadDumpUtil.saveDump(dump, 3, folder.getPath());

        String[] left = folder.list();
        Arrays.sort(left);
        assertEquals(3, left.length);
        // Sorted by name, the dump_ file comes before the old ones because 'd' sorts before 'o'.
        assertEquals(Arrays.asList("old2.txt", "old3.txt"), Arrays.asList(left).subList(1, 3));
        // The new file is named from the time of saving, down to the second.
        assertTrue(left[0].matches("dump_\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.txt"));
        assertEquals(dump, new String(Files.readAllBytes(new File(folder, left[0]).toPath())));
    }

    /**
     * toString returns the code, which EnumUtils matches instead of the constant's name.
     */
    enum Kind {
        TEXT("1"), XML("2");

        private final String text;

        Kind(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    @Test
    public void enumsAreFoundByTheirText() {
        assertEquals(Kind.XML, EnumUtils.convert("2", Kind.class));
        // A non-String argument is matched through its text form, so 1 finds TEXT; the name XML
        // matches nothing.
        assertEquals(Kind.TEXT, EnumUtils.convert(1, Kind.class));
        assertNull(EnumUtils.convert("XML", Kind.class));
        assertArrayEquals(new String[] {"1", "2"}, EnumUtils.valuesAsStringArray(Kind.class));
    }

    @Test
    public void layoutComboAndAcronym() {
        // The combo holds the layout labels from COMBO_VALUES.
        JComboBox<String> combo = new JComboBox<>(SpedComponentUtil.COMBO_VALUES.toArray(new String[0]));
        SpedComponentUtil.setComboItem(SpedComponentUtil.DATASUL, combo);
        assertEquals("Datasul", combo.getSelectedItem());
        // An unknown value or null selects the default XML entry, even after another item was
        // selected.
        SpedComponentUtil.setComboItem("unknown", combo);
        assertEquals("XML TelnoLia", combo.getSelectedItem());
        SpedComponentUtil.setComboItem(SpedComponentUtil.TXT, combo);
        SpedComponentUtil.setComboItem(null, combo);
        assertEquals("XML TelnoLia", combo.getSelectedItem());

        // Each label maps to its acronym; a label without a mapping, or null, gives xml.
        assertEquals("dts", SpedComponentUtil.getLayoutAcronym("Datasul"));
        assertEquals("txtpipe", SpedComponentUtil.getLayoutAcronym("TXT TelnoLia Pipeline"));
        assertEquals("xmlfba", SpedComponentUtil.getLayoutAcronym("XML Fiscal Basic"));
        assertEquals("xml", SpedComponentUtil.getLayoutAcronym("Simplificado"));
        assertEquals("xml", SpedComponentUtil.getLayoutAcronym(null));
    }

    @Test
    public void folderPathFromADate() {
        String sep = File.separator;
        // The path is the year, the two-digit month, the day, the hour and the tens digit of the
        // minute. GregorianCalendar month 2 is March and prints as 03, and minute 47 gives 4.
        assertEquals("2024" + sep + "03" + sep + "05" + sep + "09" + sep + "4",
                new BrokenDate(new GregorianCalendar(2024, 2, 5, 9, 47).getTime()).getPath());
        // Minute 5 gives 0, so minutes 0 to 9 share one folder.
        assertEquals("2024" + sep + "12" + sep + "25" + sep + "23" + sep + "0",
                new BrokenDate(new GregorianCalendar(2024, 11, 25, 23, 5).getTime()).getPath());
    }

    /**
     * A JMX standard MBean needs a public interface named after its class plus MBean; getValue
     * becomes the attribute Value.
     */
    public interface SampleMBean {
        int getValue();
    }

    public static class Sample implements SampleMBean {
        @Override
        public int getValue() {
            return 7;
        }
    }

    @Test
    public void mbeanIsRegisteredOnThePlatformServer() throws Exception {
        JMXUtils.registerMBean(new Sample(), "Test", "sample");
        // registerMBean places the bean in the Sped domain with the given type and name keys.
        ObjectName name = new ObjectName("Sped:type=Test,name=sample");
        assertEquals(7, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "Value"));
        // A duplicate or a malformed name is only logged
        JMXUtils.registerMBean(new Sample(), "Test", "sample");
        // A name of a,b does not form a valid key list, so no bean named a is registered.
        JMXUtils.registerMBean(new Sample(), "Test", "a,b");
        assertFalse(ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("Sped:name=a,*"), null).iterator().hasNext());
    }

    @Test
    public void localAddressesAreIpv4AndNotLoopback() throws Exception {
        List<String> addresses = IpUtil.getLocalIpv4List();
        for (String address : addresses) {
            InetAddress inet = InetAddress.getByName(address);
            // Every listed address parses as IPv4 and is not a loopback address.
            assertTrue(address, inet instanceof Inet4Address && !inet.isLoopbackAddress());
        }
        String first = IpUtil.getFirstNonLoopbackAddress();
        // The first non-loopback address is the first one listed, or null when the list is empty.
        assertEquals(addresses.isEmpty() ? null : addresses.get(0), first);
    }

    @Test
    public void textTemplates() {
        Map<String, String> params = new HashMap<>();
        params.put("name", "Ana");
        params.put("empty", "");
        // An unknown placeholder is left as written; a known one with an empty value is replaced
        // by nothing.
        assertEquals("Hi Ana, {unknown}!", TextTemplate.compile("Hi {name}, {unknown}!").generate(params));
        // A brace without its closing brace stays as text.
        assertEquals("[] Ana {open", TextTemplate.compile("[{empty}] {name} {open").generate(params));
        assertEquals("plain", TextTemplate.compile("plain").generate(params));
    }
}
