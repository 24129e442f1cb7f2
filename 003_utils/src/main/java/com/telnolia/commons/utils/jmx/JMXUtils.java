/*
 * Registers an object on the platform MBean server under an ObjectName built from the given type
 * and name.
 */
package com.telnolia.commons.utils.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JMXUtils {
    private static final Logger LOG = LoggerFactory.getLogger(JMXUtils.class);

    private JMXUtils(){

    }

    public static void registerMBean(Object instance, String type, String name){
        try{
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            String objName = "Sped:type=" + type + ",name=" + name;
            mbs.registerMBean(instance, ObjectName.getInstance(objName));
        } catch (Exception e){
            // Any failure, such as a malformed name or a name already registered, is only logged,
            // so callers never see an exception.
            LOG.error(e.getMessage(), e);
        }
    }
}
