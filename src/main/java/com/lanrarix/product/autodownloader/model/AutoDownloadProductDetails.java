/*
 * Holds one downloadable product entry read from JSON, with unknown properties ignored, and builds
 * a '#'-joined key from its product id, file format and vintage; Lombok supplies the accessors,
 * equality, builder and both constructors.
 */
package com.lanrarix.product.autodownloader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoDownloadProductDetails implements Serializable {

	@JsonProperty("productId")
	private String productId;

	@JsonProperty("productName")
	private String productName;

	@JsonProperty("rosterGranularity")
	private String rosterGranularity;

	@JsonProperty("geography")
	private String geography;

	@JsonProperty("version")
	private String version;

	@JsonProperty("vintage")
	private String vintage;

	/**
	 * A primitive double, so a JSON payload without fileSize leaves it at 0.0 rather than null.
	 */
	@JsonProperty("fileSize")
	private double fileSize;
	
	@JsonProperty("fileFormat")
	private String fileFormat;

	/**
	 * Generate download identifier in format: productId#fileFormat#vintage
	 *
	 * @return Download identifier string
	 */
	public String getDownloadIdentifier() {
		// String.format writes a null field as the text "null", so productId "P1", fileFormat null
		// and vintage "v3" give "P1#null#v3"; the key always has three parts.
		return String.format("%s#%s#%s", productId, fileFormat, vintage);
	}
}
