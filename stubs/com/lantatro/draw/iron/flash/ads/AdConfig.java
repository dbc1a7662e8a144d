/*
 * Stand-in for the ad service's placements, which are outside this project (see AdLoader).
 */
package com.lantatro.draw.iron.flash.ads;

public enum AdConfig {
    CONTENT
}
