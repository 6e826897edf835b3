/*
 * Carries a download request read from JSON, naming a product, file format and vintage plus a flag
 * for the latest vintage, and derives a '#'-joined key from whichever identifiers are present.
 */
package com.lanrarix.product.autodownloader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoDownloadUrlRequest implements Serializable {

	@JsonProperty(value = "productId")
	private String productId;

	@JsonProperty(value = "fileFormat")
	private String fileFormat;

	@JsonProperty(value = "vintage")
	private String vintage;

	/**
	 * A primitive boolean, so an absent field leaves it false.
	 */
	@JsonProperty(defaultValue = "false")
	private boolean fetchLatestVintage;

	/**
	 * Generate download identifier:
	 * Join [productId, fileFormat, vintage] with "#" delimiter and filter out null values
	 *
	 * @return Download identifier string
	 */
	public String getDownloadIdentifier() {
		// Null parts are dropped, so productId "P1", fileFormat null and vintage "v3" give
		// "P1#v3", while AutoDownloadProductDetails would build "P1#null#v3"; the two keys match
		// only when all three parts are set.
		return Stream.of(this.productId, this.fileFormat, this.vintage)
				.filter(Objects::nonNull)
				.collect(Collectors.joining("#"));
	}
}
