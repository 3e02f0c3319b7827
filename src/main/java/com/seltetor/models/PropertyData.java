/*
 * Bundles one property's config switches, links and basic information into a single object. Each
 * part is a separate holder kept by reference and is null until its setter runs.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class PropertyData extends BaseVO {
	private static final long serialVersionUID = 1L;
	private PropertyConfigData ConfigData;
	private PropertyLinks Links;
	private PropertyBasicInfo Information;
	
	public PropertyConfigData getConfigData() {
		return ConfigData;
	}
	public void setConfigData(PropertyConfigData configData) {
		ConfigData = configData;
	}
	public PropertyLinks getLinks() {
		return Links;
	}
	public void setLinks(PropertyLinks links) {
		Links = links;
	}
	public PropertyBasicInfo getInformation() {
		return Information;
	}
	public void setInformation(PropertyBasicInfo information) {
		Information = information;
	}
}
