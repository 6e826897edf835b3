package com.lanrarix.product.autodownloader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;

/**
 * Response DTO for latest vintage query
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder
public record LatestVintageResponseDto(
    String productId,
    String fileFormat,
    String latestVintage,
    String error,
    @JsonIgnore String originalIdentifier  // Internal field (not serialized)
) {
}
