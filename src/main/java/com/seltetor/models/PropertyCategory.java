/*
 * Describes categories of properties as a tree. Each node has an id, name, image and count, its
 * own list of properties, and a list of child categories of the same type. The count is a separate
 * int that nothing here keeps equal to the size of the Properties list.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class PropertyCategory extends BaseVO {
	private static final long serialVersionUID = 1L;
	private int CategoryId;
	private String CategoryName;
	private int NumberOfProperties;
	/**
	 * Child categories can nest to any depth. Nothing here stops a node from appearing under
	 * itself, so a recursive walk relies on the data having no cycles.
	 */
	private List<PropertyCategory> SubCategories;
	private String CategoryImageUrl;
	private List<Property> Properties;
	
	public int getCategoryId() {
		return CategoryId;
	}
	public void setCategoryId(int categoryId) {
		CategoryId = categoryId;
	}
	public String getCategoryName() {
		return CategoryName;
	}
	public void setCategoryName(String categoryName) {
		CategoryName = categoryName;
	}
	public int getNumberOfProperties() {
		return NumberOfProperties;
	}
	public void setNumberOfProperties(int numberOfProperties) {
		NumberOfProperties = numberOfProperties;
	}
	public List<PropertyCategory> getSubCategories() {
		return SubCategories;
	}
	public void setSubCategories(List<PropertyCategory> subCategories) {
		SubCategories = subCategories;
	}
	public String getCategoryImageUrl() {
		return CategoryImageUrl;
	}
	public void setCategoryImageUrl(String categoryImageUrl) {
		CategoryImageUrl = categoryImageUrl;
	}
	public List<Property> getProperties() {
		return Properties;
	}
	public void setProperties(List<Property> properties) {
		Properties = properties;
	}
}
