/*
 * Binds the event-based provider base to the http_retry table keyed by its oid column, passing its
 * own authority, the event oid and the httpRetry segment to the base getUri.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {
  public static Uri.Builder getUri(String eventOid) {
    return getUri("com.pelnenix.apppsDEx1QkbN.httpretry.provider", eventOid, "httpRetry");
  }

  @Override
  public String getOidColumn() {
    return "oid";
  }

  @Override
  public String getTableName() {
    return "http_retry";
  }
}
