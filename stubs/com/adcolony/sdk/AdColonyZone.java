/* Stand-in for the ad network SDK (AdColony): an ad zone. */
package com.adcolony.sdk;

public class AdColonyZone {
}
