package com.lanrarix.product.autodownloader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;

/**
 * Product identifier DTO for auto-download latest vintage requests
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder
public record ProductIdentifierDto(
    String productId,
    String fileFormat,
    @JsonIgnore String originalIdentifier,
    @JsonIgnore String validationError
) {
}
