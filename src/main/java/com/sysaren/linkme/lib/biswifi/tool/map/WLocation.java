/*
 * Mutable holder for one position: a map type, country-to-address text, and longitude, latitude
 * and altitude. Fields start at type LOCATION_GAODE, country "中国", empty strings and zero
 * coordinates. reset returns every field except type to those values.
 */
package com.sysaren.linkme.lib.biswifi.tool.map;

	public final class WLocation{
		public static final int LOCATION_BAIDU=0;//百度地图
		public static final int LOCATION_GAODE=1;//高德地图
		
		private int type=LOCATION_GAODE;//位置类型，默认高德地图
		
		//地址信息
		private String country = "中国";//国家
		/**
		 * These default to empty rather than null, so toString prints blank values. The setters
		 * store null as given, which toString then prints as "null".
		 */
		private String province = "";
		private String city = "";
		private String district = "";
		private String address = "";
		
		public String getAddress() {
			return address;
		}
		public double getAltitude() {
			return altitude;
		}
		public String getCity() {
			return city;
		}
		public String getCountry() {
			return country;
		}
		public String getDistrict() {
			return district;
		}
		public double getLatitude() {
			return latitude;
		}
		public double getLongitude() {
			return longitude;
		}
		public String getProvince() {
			return province;
		}
		public int getType() {
			return type;
		}
		/**
		 * type is not touched, so a location set to LOCATION_BAIDU stays Baidu after reset.
		 */
		public void reset(){
			country = "中国";
			province = "";
			city = "";
			district = "";
			address = "";
			longitude = 0.0;
			latitude = 0.0;
			altitude = 0.0;
		}
		
		public void setAddress(String address) {
			this.address = address;
		}
		public void setAltitude(double altitude) {
			this.altitude = altitude;
		}
		public void setCity(String city) {
			this.city = city;
		}
		public void setCountry(String country) {
			this.country = country;
		}
		public void setDistrict(String district) {
			this.district = district;
		}
		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}
		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}
		public void setProvince(String province) {
			this.province = province;
		}
		/**
		 * Stores any int as given; only 0 and 1 are named constants here.
		 */
		public void setType(int type) {
			this.type = type;
		}
		/**
		 * Declared after the methods but still initialized at construction, before any getter can
		 * run.
		 */
		private double longitude = 0.0;//经度
		private double latitude = 0.0;//纬度
		private double altitude = 0.0;//海拔
		
		public String toString(){
			return "type:"+type+", country:"+country+", province:"+province+", city:"+city+", district:"+district+", address:"+address+", longitude:"+longitude+", latitude:"+latitude+", altitude:"+altitude;
		}
	}
