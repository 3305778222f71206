/*
 * Stand-in for the AdMob SDK's AdRequest (com.google.ads), which no registry here serves.
 */
package com.google.ads;

/**
 * Empty, unlike the SDK's AdRequest, which takes keywords.
 */
public class AdRequest {
}
