/*
 * Holds one small-ad entry's settings, with an optional list of layered ad ids, and renders them
 * as a single readable line.
 */
package com.galrotix.sdk.ads.model;

import java.util.List;

import app.task.AdPriceItem;

/**
 * 小广告数据格式
 */
public class AdData extends AdBase{
	public boolean isInit = false; // 是否初始化成功
	public String adId; // 小广告hash
	public String page; // 小广告的ad_unit_id
	public Integer weight; // 该平台id在父节点中的权重

	public String layerName; // 层级广告名字
	public List<AdPriceItem> adIds; // 层级广告数据

	/**
	 * Leaves the AdBase type and name null, so toString prints "type : null" until they are set.
	 */
	public AdData() {
		super(null,null);
	}

	public AdData(String type, String name) {
		super(type,name);
	}

	@Override
	public String toString() {
		StringBuffer builder = new StringBuffer();
		builder.append("type : " + type + ", ");
		builder.append("name : " + name + ", ");
		builder.append("adId : " + adId + ", ");
		builder.append("page : " + page + ", ");
			
		builder.append("weight : " + weight + ", ");

		// The AdIds section appears only for a non-empty list; otherwise the line ends with
		// layerName and a semicolon.
		if(adIds != null && adIds.size() > 0){
			builder.append("layerName : " + layerName + ", ");
			
			builder.append("AdIds : ");
			// Items are numbered from 0, e.g. "AdId0 = adId : h1, name : n1 ; ".
			for (int i = 0; i < adIds.size(); i++) {
				builder.append("AdId"+ i +" = " + "adId" +" : " + adIds.get(i).adId +", " + "name" + " : " +
						adIds.get(i).name + " ; ");
			}
		} else {
			builder.append("layerName : " + layerName + ";");
		}

		return builder.toString();
	}

}
