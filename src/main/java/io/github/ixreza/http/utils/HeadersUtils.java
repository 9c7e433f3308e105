/*
 * Detects requests that a header marks as S3 presigned.
 */
package io.github.ixreza.http.utils;

import io.github.ixreza.request.HttpRequest;

import java.util.List;

public class HeadersUtils {

  public static boolean isS3PresignedRequest(HttpRequest httpRequest) {
    List<String> suppressHeaders = httpRequest.getHeaders().get("X-S3-Presigned-Request");
    // Only an exact "true" value counts; a missing header yields false.
    return suppressHeaders != null && suppressHeaders.contains("true");
  }

}
