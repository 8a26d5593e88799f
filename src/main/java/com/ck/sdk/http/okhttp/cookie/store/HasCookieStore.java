/*
 * Marks a type that exposes a CookieStore for its cookies.
 */
package com.ck.sdk.http.okhttp.cookie.store;

public interface HasCookieStore {
    CookieStore getCookieStore();
}
