package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

/**
 * One unit of an accommodation, with its address, coordinates, images and attributes. Fields are
 * set only through setters, and nothing checks ranges or nulls.
 */
public class AccommodationUnit extends BaseVO{
	
	private String Address1;
	private String Address2;
	private String City;
	private String Country;
	/**
	 * Latitude and longitude are plain doubles that default to 0.0 when unset. An unset unit
	 * therefore reads as a point at 0,0 rather than as missing.
	 */
	private double RoomLatitude;
	private double RoomLongitude;
	private String RoomNo;
	private int RoomTypeId;
	private String State;
	private String UnitDescription;
	private int UnitId;
	/**
	 * Set independently of UnitId. Nothing here ties a unit to its accommodation id.
	 */
	private int accomid;
	
	public int getAccomid() {
		return accomid;
	}
	public void setAccomid(int accomid) {
		this.accomid = accomid;
	}
	private List<UnitImage> UnitImages;
	private List<UnitAttribute> UnitAttributes;
	private String ZipCode;
	private String BookUrl;
	
	/**
	 * Units Images class
	 */
	
	public class UnitImage extends BaseVO
	{
		/**
		 * UnitImage is an inner class, not static. Create one with unit.new UnitImage(); each
		 * instance keeps a reference to its enclosing AccommodationUnit.
		 */
		private String ImageName;
		/**
		 * Separate from the outer UnitId, and nothing keeps the two equal.
		 */
		private int  UnitId;
		private String UnitImageUrl;
		
		public String getImageName() {
			return ImageName;
		}
		public void setImageName(String imageName) {
			ImageName = imageName;
		}
		public int getUnitId() {
			return UnitId;
		}
		public void setUnitId(int unitId) {
			UnitId = unitId;
		}
		public String getUnitImageUrl() {
			return UnitImageUrl;
		}
		public void setUnitImageUrl(String unitImageUrl) {
			UnitImageUrl = unitImageUrl;
		}
		
		
		
	}
	
	/**
	 * Also a non-static inner class, so it needs an enclosing AccommodationUnit to be created.
	 */
	public class UnitAttribute extends BaseVO
	{
		
		private String AttributeName;

		public String getAttributeName() {
			return AttributeName;
		}

		public void setAttributeName(String attributeName) {
			AttributeName = attributeName;
		}
	}
	public AccommodationUnit()
	{

		// Same as the implicit call: it runs the BaseVO no-argument constructor.
		super();
	}
	/**
	 * @return the address1
	 */
	public String getAddress1() {
		return Address1;
	}
	/**
	 * @param address1 the address1 to set
	 */
	public void setAddress1(String address1) {
		Address1 = address1;
	}
	/**
	 * @return the address2
	 */
	public String getAddress2() {
		return Address2;
	}
	/**
	 * @param address2 the address2 to set
	 */
	public void setAddress2(String address2) {
		Address2 = address2;
	}
	/**
	 * @return the city
	 */
	public String getCity() {
		return City;
	}
	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		City = city;
	}
	/**
	 * @return the country
	 */
	public String getCountry() {
		return Country;
	}
	/**
	 * @param country the country to set
	 */
	public void setCountry(String country) {
		Country = country;
	}
	/**
	 * @return the roomLatitude
	 */
	public double getRoomLatitude() {
		return RoomLatitude;
	}
	/**
	 * @param roomLatitude the roomLatitude to set
	 */
	public void setRoomLatitude(double roomLatitude) {
		RoomLatitude = roomLatitude;
	}
	/**
	 * @return the roomLongitude
	 */
	public double getRoomLongitude() {
		return RoomLongitude;
	}
	/**
	 * @param roomLongitude the roomLongitude to set
	 */
	public void setRoomLongitude(double roomLongitude) {
		RoomLongitude = roomLongitude;
	}
	/**
	 * @return the roomNo
	 */
	public String getRoomNo() {
		return RoomNo;
	}
	/**
	 * @param roomNo the roomNo to set
	 */
	public void setRoomNo(String roomNo) {
		RoomNo = roomNo;
	}
	/**
	 * @return the roomTypeId
	 */
	public int getRoomTypeId() {
		return RoomTypeId;
	}
	/**
	 * @param roomTypeId the roomTypeId to set
	 */
	public void setRoomTypeId(int roomTypeId) {
		RoomTypeId = roomTypeId;
	}
	/**
	 * @return the state
	 */
	public String getState() {
		return State;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		State = state;
	}
	/**
	 * @return the unitDescription
	 */
	public String getUnitDescription() {
		return UnitDescription;
	}
	/**
	 * @param unitDescription the unitDescription to set
	 */
	public void setUnitDescription(String unitDescription) {
		UnitDescription = unitDescription;
	}
	/**
	 * @return the unitId
	 */
	public int getUnitId() {
		return UnitId;
	}
	/**
	 * @param unitId the unitId to set
	 */
	public void setUnitId(int unitId) {
		UnitId = unitId;
	}
	/**
	 * @return the unitImages
	 */
	public List<UnitImage> getUnitImages() {
		// Returns the stored list itself, or null if never set.
		return UnitImages;
	}
	/**
	 * @param unitImages the unitImages to set
	 */
	public void setUnitImages(List<UnitImage> unitImages) {
		UnitImages = unitImages;
	}
	/**
	 * @return the unitAttributes
	 */
	public List<UnitAttribute> getUnitAttributes() {
		return UnitAttributes;
	}
	/**
	 * @param unitAttributes the unitAttributes to set
	 */
	public void setUnitAttributes(List<UnitAttribute> unitAttributes) {
		UnitAttributes = unitAttributes;
	}
	/**
	 * @return the zipCode
	 */
	public String getZipCode() {
		return ZipCode;
	}
	/**
	 * @param zipCode the zipCode to set
	 */
	public void setZipCode(String zipCode) {
		ZipCode = zipCode;
	}
	/**
	 * @return the bookUrl
	 */
	public String getBookUrl() {
		return BookUrl;
	}
	/**
	 * @param bookUrl the bookUrl to set
	 */
	public void setBookUrl(String bookUrl) {
		BookUrl = bookUrl;
	}
	
	
}
