/* Stand-in for the ad network SDK (AdColony) under its shrunk name: an ad zone. */
package c.a.a;

public class m {
}
