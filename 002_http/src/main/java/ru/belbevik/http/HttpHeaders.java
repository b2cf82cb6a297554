/*
 * Holds header-name constants; LOCATION gives the redirect target.
 */
package ru.belbevik.http;

public class HttpHeaders {

  public static final String LOCATION = "Location";
}
