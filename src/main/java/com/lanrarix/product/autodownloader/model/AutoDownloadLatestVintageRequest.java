package com.lanrarix.product.autodownloader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;

/**
 * Request for auto-download to get latest vintages of products
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder
public record AutoDownloadLatestVintageRequest(
    List<ProductIdentifierDto> productIdentifiers
) {
}
