/*
 * Carries metadata parsed by Gson, with each field bound to a JSON key through @SerializedName;
 * for example, punit_type fills priceMode. All nine fields carry @Expose, so all of them are read
 * even when Gson is set to require that annotation.
 */
package com.velsatia.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModelMeta {

	@Expose
	@SerializedName("id")
	private String id;

	@Expose
	@SerializedName("type")
	private String type;

	@Expose
	@SerializedName("url")
	private String url;

	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("dym_click")
	private boolean dymClick;

	@Expose
	@SerializedName("dym_path")
	private String dymPath;

	@Expose
	@SerializedName("dym_txt")
	private String dymTxt;

	/**
	 * Boxed, so a missing punit_type key leaves it null rather than 0.
	 */
	@Expose
	@SerializedName("punit_type")
	private Integer priceMode;

	@Expose
	@SerializedName("show_filter")
	private Integer showFilter;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDym_click(boolean dymClick) {
		this.dymClick = dymClick;
	}

	public void setDym_path(String dymPath) {
		this.dymPath = dymPath;
	}

	public void setDym_txt(String dymTxt) {
		this.dymTxt = dymTxt;
	}

	public void setPriceMode(Integer priceMode) {
		this.priceMode = priceMode;
	}

	/**
	 * Takes a primitive int, so this setter cannot put showFilter back to null. getShowFilter can
	 * still return null when the JSON had no show_filter key.
	 */
	public void setShowFilter(int showFilter) {
		this.showFilter = showFilter;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public boolean getDymClick() {
		return dymClick;
	}

	public String getDymPath() {
		return dymPath;
	}

	public String getDymTxt() {
		return dymTxt;
	}

	public Integer getPriceMode() {
		return priceMode;
	}

	public Integer getShowFilter() {
		return showFilter;
	}
}
