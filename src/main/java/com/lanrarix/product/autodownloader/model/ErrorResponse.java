/*
 * Jackson-mapped error body that holds a list of detail entries, each carrying one message string;
 * both levels ignore unknown JSON keys and get Lombok accessors and constructors.
 */
package com.lanrarix.product.autodownloader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse implements Serializable {

	/**
	 * Left null, not empty, when the JSON has no "errors" key.
	 */
	@JsonProperty("errors")
	private List<ErrorDetail> errors;

	/**
	 * Declared static so Jackson can build it through the no-arg constructor without needing an
	 * enclosing ErrorResponse instance.
	 */
	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ErrorDetail implements Serializable {

		@JsonProperty("errorMessage")
		private String errorMessage;
	}
}
