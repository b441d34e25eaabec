/*
 * Describes one API documentation group. Group name, base package and optional version are fixed
 * at construction, and the of factories fill in the default group and a null version when these
 * are omitted. Global headers and servers are added afterwards through chained calls that return
 * the same instance. Until something is added, the getters return null; otherwise they return the
 * live collections.
 */
package org.zj2.lite.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zj2.lite.common.data.StrKeyValue;

public final class ApiDoc {

	public static final String DEFAULT_GROUP = "default";
	
   	private final String version;

   	private final String groupName;
   	
   	private final String basePackage;
   	
	private Map<String, String> globalHeaders;
	
	private List<StrKeyValue> servers;
	
	public static ApiDoc of(String basePackage) {
		return new ApiDoc(DEFAULT_GROUP, basePackage, null);
	}
	
	public static ApiDoc of(String groupName, String basePackage) {
		return new ApiDoc(groupName, basePackage, null);
	}
	
	public static ApiDoc of(String groupName, String basePackage, String version) {
		return new ApiDoc(groupName, basePackage, version);
	}
	
	public ApiDoc(String groupName, String basePackage, String version) {
		this.version = version;
		this.groupName = groupName;
		this.basePackage = basePackage;
	}
	
	/**
	 * The map is created on first use; a repeated header name replaces its description but keeps
	 * its first position in insertion order.
	 */
	public ApiDoc globalHeader(String header, String description) {
		if(globalHeaders == null) {
			globalHeaders = new LinkedHashMap<>();
		}
		globalHeaders.put(header, description);
		return this;
	}

	public ApiDoc server(String name, String url) {
		if(servers == null) {
			servers = new ArrayList<>();
		}
		servers.add(new StrKeyValue(name, url));
		return this;
	}
	
	public String getVersion() {
		return version;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getBasePackage() {
		return basePackage;
	}

	public Map<String, String> getGlobalHeaders() {
		return globalHeaders;
	}

	public List<StrKeyValue> getServers() {
		return servers;
	}
	
}
