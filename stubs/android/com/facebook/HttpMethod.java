package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.HttpMethod): the method of a graph
 * request.
 */
public enum HttpMethod {
    GET, POST, DELETE
}
