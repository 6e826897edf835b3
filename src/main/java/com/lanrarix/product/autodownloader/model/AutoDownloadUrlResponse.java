/*
 * Jackson-mapped holder for one download URL string, with Lombok generating accessors, equality
 * and both constructors.
 */
package com.lanrarix.product.autodownloader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoDownloadUrlResponse implements Serializable {

	/**
	 * Bound to the JSON key "downloadUrl"; stays null when that key is absent, and other keys are
	 * ignored.
	 */
	@JsonProperty("downloadUrl")
	private String downloadUrl;
}
