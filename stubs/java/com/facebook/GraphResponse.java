package com.facebook;

/**
 * Stand-in for the Facebook SDK's Graph API response (a sign-in service, not rebuilt here).
 */
public class GraphResponse {
}
