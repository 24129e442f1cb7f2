/*
 * Finds the host's IPv4 addresses by walking every network interface and each of its addresses,
 * skipping non-IPv4 and loopback entries. One method collects every match and the other stops at
 * the first one.
 */
package com.telnolia.commons.utils.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class IpUtil {

	/**
	 * Retorna uma lista de enderecos Ipv4 locais
	 * @return lista de ips validos obtidos do servidor
	 * @throws SocketException
	 */
	public static List<String> getLocalIpv4List() throws SocketException {

		Enumeration<NetworkInterface> interfaces = 
				NetworkInterface.getNetworkInterfaces();
		
		// Results keep the enumeration order of interfaces and addresses that the platform
		// reports.
		List<String> iplist = new ArrayList<String>();
		
		while(interfaces.hasMoreElements()){
			
			Enumeration<InetAddress> ips = 
					interfaces.nextElement().getInetAddresses();
			
			while(ips.hasMoreElements()){
				InetAddress inetaddress = ips.nextElement();
				if(!(inetaddress instanceof Inet4Address)
						|| inetaddress.isLoopbackAddress()){
					continue;
				}
				
				String ip = inetaddress.getHostAddress();
				iplist.add(ip);
			}
		}
		
		// Empty when the host has only loopback or IPv6 addresses.
		return iplist;
	}
	
	/**
	 * Returns null when no interface has a non-loopback IPv4 address.
	 */
	public static String getFirstNonLoopbackAddress() throws SocketException {

		Enumeration<NetworkInterface> interfaces = 
				NetworkInterface.getNetworkInterfaces();
		
		String ip = null;
		
		while(interfaces.hasMoreElements()){
			
			Enumeration<InetAddress> ips = 
					interfaces.nextElement().getInetAddresses();
			
			while(ips.hasMoreElements()){
				InetAddress inetaddress = ips.nextElement();
				if(!(inetaddress instanceof Inet4Address)
						|| inetaddress.isLoopbackAddress()){
					continue;
				}
				
				ip = inetaddress.getHostAddress();
				break;
			}
			
			// The inner break only leaves the address loop, so this check is what stops the scan
			// of the remaining interfaces.
			if(ip != null)
				break;
		}
		
		return ip;
	}
	
}
