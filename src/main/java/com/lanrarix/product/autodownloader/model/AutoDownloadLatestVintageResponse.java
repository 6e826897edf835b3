package com.lanrarix.product.autodownloader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;

/**
 * Response for auto-download latest vintage requests
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder
public record AutoDownloadLatestVintageResponse(
    List<LatestVintageResponseDto> latestVintageDetails
) {
}
